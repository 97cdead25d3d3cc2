/*
 * File subtype that adds image width, height, a type and a directory. Every constructor ends in
 * File's (id, path, len, time) constructor, and toString appends the image fields to File's text.
 */
package im.xinda.youdu.sdk.utils;

public class Image extends File{
    public int width, height;
    public int type;
    public String dir;
    public Image(final String path){
        this(0, path, 0, 0);
    }

    /**
     * len and time are set to 0 and dir stays null.
     */
    public Image(final long id, final String path, final int width, final int height){
        this(id, path, 0, 0, width, height);
    }

    public Image(final long id, final String path, final long len, final long time, final String dir){
        super(id, path, len, time);
        this.dir = dir;
    }

    public Image(final long id, final String path, final long len, final long time, final int width, final int height){
        super(id, path, len, time);
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString(){
        final StringBuilder sb = new StringBuilder();

        sb.append(super.toString()).append(" image:[width:").append(width).append(", height:").append(height).append(", dir:").append(dir).append("]");

        return sb.toString();
    }
}
