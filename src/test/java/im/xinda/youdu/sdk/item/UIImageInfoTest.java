/*
 * Writes an image info with an id, a width, the cloud-file flag and a service type into a Parcel,
 * rebuilds it through CREATOR and checks that the flag, type and width survive.
 */
package im.xinda.youdu.sdk.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIImageInfoTest {

    @Test
    public void anImageFromTheCloudKeepsItsFlagAndServiceTypeThroughAParcel() {
        UIImageInfo image = new UIImageInfo();
        image.setId("file-1");
        image.setWidth(640);
        image.setQiniuFile(true);
        image.setSvrType(2);
        Parcel parcel = Parcel.obtain();
        image.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be rewound to 0 before
        // reading the copy back.
        parcel.setDataPosition(0);
        UIImageInfo copy = UIImageInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isQiniuFile());
        assertEquals(2, copy.getSvrType());
        assertEquals(640, copy.getWidth());
    }
}
