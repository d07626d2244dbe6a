/*
 * Keeps the game's images in static fields, loads the set a game state needs from PNG resources,
 * and drops them all at once. loadStageImages runs two switches in order: the first loads images
 * for particular states, the second loads the logo for a group of states, with state 11 adding its
 * own images first. Images stay referenced until releaseImages nulls them, so images from earlier
 * states remain in memory unless it is called.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageBank {

    // Game images
    public static Image logo = null;
    public static Image logoAlt = null;
    public static Image mapImage = null;
    public static Image characterImage = null;
    public static Image opponentImage = null;
    public static Image[] chickenImages = null;
    public static Image[] itemImages = null;
    public static Image[] extraImages = null;
    public static Image[] backImages = null;
    public static Image warImage = null;
    public static Image interfaceImage = null;
    public static Image starImage = null;
    public static Image cursorImage = null;
    public static Image copyrightImage = null;
    public static Image[] spareImages = null;
    public static Image[] auxImages = null;
    public static Image smallStageImage = null;

    /**
     * Tải ảnh <br/> filename is PNG
     */
    public static final Image loadImage(String filename) {
        Image img = null;
        try {
            // A slash is prefixed and .png appended, so "logo" is read from the resource
            // /logo.png; any failure is printed and null returned, so every field fed by this may
            // hold null.
            img = Image.createImage("/" + filename + ".png");
        } catch (Exception ex) {
            System.out.println("loadImg err0:" + filename + ":" + ex);
        }
        return img;
    }

    /**
     * Tải ảnh theo trạng thái
     *
     * @param state trạng thái game
     */
    public static final void loadStageImages(byte state) {
        switch (state) {
            case 0:
                logo = loadImage("LQ");
                break;
            case 2:
                copyrightImage = loadImage("CopyRight");
                logo = loadImage("logo");
                logoAlt = loadImage("logo1");
                // Only slots 0 and 1 are filled here; slot 2 is filled only in states 12 and 13.
                chickenImages = new Image[3];
                chickenImages[0] = loadImage("chicken");
                chickenImages[1] = loadImage("chicken2");
                break;
            case 7:
                backImages = new Image[2];
                backImages[0] = loadImage("back0");
                backImages[1] = loadImage("back1");
                interfaceImage = loadImage("Interface2");
                starImage = loadImage("star");
                cursorImage = loadImage("cursor");
                break;
            case 9:
                smallStageImage = loadImage("small stage");

                break;
            case 12:
            case 13:
                // The map file comes from GameCanvas.mapIndex plus one, so index 0 loads
                // /map1.png.
                mapImage = loadImage("map" + (GameCanvas.mapIndex + 1));
                chickenImages = new Image[3];
                chickenImages[0] = loadImage("chicken");
                chickenImages[1] = loadImage("chicken2");
                chickenImages[2] = loadImage("chicken3");
                characterImage = loadImage(GameCanvas.levelFileName(0));
                opponentImage = loadImage(GameCanvas.levelFileName(1));
                itemImages = new Image[2];
                // States 12 and 13 differ only in the first item image.
                if (state == 12) {
                    itemImages[0] = loadImage("item2");
                } else {
                    itemImages[0] = loadImage("item");
                }
                itemImages[1] = loadImage("coin");
                break;
        }

        // This switch runs after the first for every state, so states 7 and 9 get both their own
        // images and the logo check below.
        switch (state) {
            case 11:
                warImage = loadImage("war");
                interfaceImage = loadImage("Interface2");
                backImages = new Image[2];
                backImages[0] = loadImage("back0");
                backImages[1] = loadImage("back1");
            // falls through: these states also need the logo
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 16:
            case 17:
                // The logo is loaded only when absent, so one left from an earlier state, such as
                // the image loaded for state 0 or 2, is kept until releaseImages clears it.
                if (logo == null) {
                    logo = loadImage("logo");
                }
                break;
        }
    }

    /**
     * Bỏ ảnh
     */
    public static final void releaseImages() {
        logo = null;
        logoAlt = null;
        mapImage = null;
        characterImage = null;
        opponentImage = null;

        // Array elements are cleared before each array reference is dropped, so any other holder
        // of the same array also stops reaching the images.
        if (chickenImages != null) {
            for (int i = 0; i < chickenImages.length; i++) {
                chickenImages[i] = null;
            }
        }
        chickenImages = null;
        if (itemImages != null) {
            for (int i = 0; i < itemImages.length; i++) {
                itemImages[i] = null;
            }
        }
        itemImages = null;
        if (extraImages != null) {
            for (int i = 0; i < extraImages.length; i++) {
                extraImages[i] = null;
            }
        }
        extraImages = null;
        if (backImages != null) {
            for (int i = 0; i < backImages.length; i++) {
                backImages[i] = null;
            }
        }
        backImages = null;
        warImage = null;
        interfaceImage = null;
        starImage = null;
        cursorImage = null;
        copyrightImage = null;
        if (spareImages != null) {
            for (int i = 0; i < spareImages.length; i++) {
                spareImages[i] = null;
            }
        }
        spareImages = null;
        if (auxImages != null) {
            for (int i = 0; i < auxImages.length; i++) {
                auxImages[i] = null;
            }
        }
        auxImages = null;
        smallStageImage = null;
        // A collection is requested only after every reference is nulled, so the image memory can
        // be reclaimed before the next state loads.
        System.gc();
    }
}
