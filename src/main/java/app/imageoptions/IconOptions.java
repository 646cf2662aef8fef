package app.imageoptions;

/**
 * 图标加载选项: the drawables shown while an icon loads (placeholder), when loading fails (error)
 * and when there is no address at all (fallback). 0 means none.
 */
public class IconOptions {

    public int placeholderId;
    public int errorId;
    public int fallbackId;

    public IconOptions placeholder(int drawableId) {
        this.placeholderId = drawableId;
        return this;
    }

    public IconOptions error(int drawableId) {
        this.errorId = drawableId;
        return this;
    }

    public IconOptions fallback(int drawableId) {
        this.fallbackId = drawableId;
        return this;
    }
}
