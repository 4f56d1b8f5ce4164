/*
 * Always reads the frame as NV21, even a YUY2 YuvImage, unlike Android, which encodes both
 * formats; pixels are converted to RGB, then compressed by Bitmap.
 */
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/*
 * Stand-in for the phone's native YUV-to-JPEG encoder, which Robolectric lacks: YuvImage's
 * compressToJpeg turns the NV21 frame's rectangle into pixels and writes a real JPEG at the given
 * quality. Registered in robolectric.properties for the tests and the app's start.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage realYuvImage;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		byte[] data = realYuvImage.getYuvData();
		int[] strides = realYuvImage.getStrides();
		int chromaStart = strides[0] * realYuvImage.getHeight();
		int width = rectangle.width();
		int height = rectangle.height();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int row = rectangle.top + y;
			for (int x = 0; x < width; x++) {
				int column = rectangle.left + x;
				int chroma = chromaStart + (row / 2) * strides[1] + (column & ~1);
				int luma = data[row * strides[0] + column] & 0xff;
				int v = (data[chroma] & 0xff) - 128;
				int u = (data[chroma + 1] & 0xff) - 128;
				pixels[y * width + x] = 0xff000000
						| clamp(luma + 1.402f * v) << 16
						| clamp(luma - 0.344f * u - 0.714f * v) << 8
						| clamp(luma + 1.772f * u);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
