package unnamed;

// the soft-key label under every menu (UiRenderer.drawMenu)
public final class LabelTable {

   public static final String[] labels = new String[]{"Select"};
}
