package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// What the phone keeps between games (record stores "unlocks", "progress", "scores"):
// the characters open on the select screen, the story game offered as "continue", the local high scores.
public final class SaveData {
   // per character: 1 = open on the select screen
   public static byte[] unlocked = new byte[GameConstants.characterFiles.length];
   // best first: {letter1, letter2, letter3, score}, letters 0 = blank, 1..26 = A..Z
   public static int[][] highScores = new int[5][4];
   public static byte hasSavedGame = 0;
   public static byte savedCharacter = 0;
   public static byte savedOpponent = 0;
   public static int savedScore = 0;
   public static byte savedMode = 0;
   public static byte savedMap = 0;
   public static byte savedDifficulty = 0;
   public static byte savedLoop = 0;

   public SaveData(GameCanvas canvas) {
   }

   public static final void resetState() {
      hasSavedGame = 0;
      savedCharacter = 0;
      savedOpponent = 0;
      savedScore = 0;
      savedMode = 0;
      savedMap = 0;
      savedDifficulty = 0;
      savedLoop = 0;
   }

   public final void loadAll() {
      DataInputStream in = this.read("unlocks");
      try {
         if (in == null) {
            this.loadDefaults();
            this.saveUnlocks();
         } else {
            in.readFully(unlocked);
         }

         in = this.read("progress");
         if (in != null) {
            hasSavedGame = in.readByte();
            savedCharacter = in.readByte();
            savedOpponent = in.readByte();
            savedScore = in.readInt();
            savedMode = in.readByte();
            savedMap = in.readByte();
            savedDifficulty = in.readByte();
            savedLoop = in.readByte();
         }
      } catch (Exception e) {
      }

      this.loadScores();
   }

   public final void loadScores() {
      DataInputStream in = this.read("scores");
      try {
         for(int i = 0; in != null && i < highScores.length; ++i) {
            for(int j = 0; j < 3; ++j) {
               highScores[i][j] = in.readByte();
            }

            highScores[i][3] = in.readInt();
         }
      } catch (Exception e) {
      }
   }

   // a new score goes above the equal ones (as HighScoreManager.insertScore ranks); the sixth drops out
   public final void addScore(int[] letters, int score) {
      for(int i = 0; i < highScores.length; ++i) {
         if (score >= highScores[i][3]) {
            for(int j = highScores.length - 1; j > i; --j) {
               highScores[j] = highScores[j - 1];
            }

            highScores[i] = new int[]{letters[0], letters[1], letters[2], score};
            this.saveScores();
            return;
         }
      }
   }

   // only the story game is offered again (restoreSaveGame resumes it as playMode 0)
   public final void saveGame() {
      if (GameCanvas.playMode == 0) {
         hasSavedGame = 1;
         this.saveProgress();
      }
   }

   public final void clearGame() {
      hasSavedGame = 0;
      this.saveProgress();
   }

   public final void saveUnlocks() {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try {
         data.write(unlocked);
         RecordStorage.saveRecord("unlocks", data);
      } catch (Exception e) {
      }
   }

   // empties the high scores and the saved game; the characters are set by loadDefaults
   public final void resetAll() {
      highScores = new int[5][4];
      resetState();
      this.saveProgress();
      this.saveScores();
   }

   // the first two characters open, the others opened one by one by unlockNextCharacter
   public final void loadDefaults() {
      for(int i = 0; i < unlocked.length; ++i) {
         unlocked[i] = (byte)(i < 2 ? 1 : 0);
      }
   }

   private final void saveProgress() {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(data);
      try {
         out.writeByte(hasSavedGame);
         out.writeByte(savedCharacter);
         out.writeByte(savedOpponent);
         out.writeInt(savedScore);
         out.writeByte(savedMode);
         out.writeByte(savedMap);
         out.writeByte(savedDifficulty);
         out.writeByte(savedLoop);
         RecordStorage.saveRecord("progress", data);
      } catch (Exception e) {
      }
   }

   private final void saveScores() {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(data);
      try {
         for(int i = 0; i < highScores.length; ++i) {
            for(int j = 0; j < 3; ++j) {
               out.writeByte(highScores[i][j]);
            }

            out.writeInt(highScores[i][3]);
         }

         RecordStorage.saveRecord("scores", data);
      } catch (Exception e) {
      }
   }

   // the stream of a store's record, null when it was never saved
   private final DataInputStream read(String name) {
      try {
         return new DataInputStream(new ByteArrayInputStream(RecordStorage.loadRecord(name)));
      } catch (Exception e) {
         return null;
      }
   }
}
