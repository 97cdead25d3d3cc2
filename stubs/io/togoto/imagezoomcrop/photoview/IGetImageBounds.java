// Stand-in for imagezoomcrop's IGetImageBounds (io.togoto.imagezoomcrop), which no registry here
// serves: PhotoView asks it for the crop window, in view coordinates.
package io.togoto.imagezoomcrop.photoview;

import android.graphics.Rect;

public interface IGetImageBounds {
    Rect getImageBounds();
}
