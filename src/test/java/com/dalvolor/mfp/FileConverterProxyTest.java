/*
 * Tests the FileConverter plugin's image-to-JPEG and JPEG-to-PDF actions on 6x4 images that
 * ImageIO writes into a temporary folder made fresh for each test. image builds an input, and
 * converted runs an action, insists on errorCode 0 and returns the outputPath.
 * assertRedThenWhiteJpeg then checks the result's first bytes, its size and two corner colours.
 * Most outputs are expected beside the input with a new extension.
 */
package com.dalvolor.mfp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.Plugins;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FileConverterProxyTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private CordovaPlugin converter;

    @Before
    public void launch() {
        converter = Plugins.get(Plugins.launch(), "FileConverter");
    }

    /** A 6x4 image: red on the left half, the right half transparent where the format can be. */
    private File image(String format, String name) throws Exception {
        // JPEG and BMP are written without alpha, so their right half is opaque white. PNG and GIF
        // keep it transparent, and the checks below still expect it to come out light.
        boolean alpha = !format.equals("jpg") && !format.equals("bmp");
        BufferedImage image = new BufferedImage(6, 4, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 4; y++) {
                // Columns 0 to 2 get opaque red 0xFFFF0000; columns 3 to 5 get fully transparent
                // 0x00000000 or opaque white.
                image.setRGB(x, y, x < 3 ? 0xFFFF0000 : (alpha ? 0x00000000 : 0xFFFFFFFF));
            }
        }
        File file = dir.newFile(name);
        assertTrue(ImageIO.write(image, format, file));
        return file;
    }

    private File converted(String action, Object... args) throws Exception {
        JSONObject result = new JSONObject(Plugins.call(converter, action, args));
        // The whole answer becomes the failure message, so a nonzero errorCode shows what came
        // back.
        assertEquals(result.toString(), 0, result.getInt("errorCode"));
        return new File(result.getString("outputPath"));
    }

    private static void assertRedThenWhiteJpeg(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A JPEG file begins with the marker bytes FF D8.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        BufferedImage image = ImageIO.read(file);
        assertEquals(6, image.getWidth());
        assertEquals(4, image.getHeight());
        // Only the low byte, blue, is compared, with margins for lossy coding. The red pixel (0,0)
        // needs blue under 0x40, and pixel (5,3) in the light half needs it over 0xC0.
        assertTrue(Integer.toHexString(image.getRGB(0, 0)), (image.getRGB(0, 0) & 0xFF) < 0x40);
        assertTrue(Integer.toHexString(image.getRGB(5, 3)), (image.getRGB(5, 3) & 0xFF) > 0xC0);
    }

    @Test
    public void imagesBecomeJpegBesideTheInput() throws Exception {
        String[][] cases = {{"convertPng2Jpeg", "png"}, {"convertGif2Jpeg", "gif"}, {"convertBmp2Jpeg", "bmp"}};
        for (String[] c : cases) {
            File input = image(c[1], "scan." + c[1]);
            File output = converted(c[0], input.getPath());
            // All three inputs are named scan.*, so each case writes the same scan.jpg and checks
            // it before the next case overwrites it.
            assertEquals(new File(dir.getRoot(), "scan.jpg"), output);
            assertRedThenWhiteJpeg(output);
        }
    }

    @Test
    public void convert2JpegWritesTheGivenOutputOrBesidePng() throws Exception {
        File output = new File(dir.getRoot(), "out.jpeg");
        assertEquals(output, converted("convert2Jpeg", image("bmp", "photo.bmp").getPath(), output.getPath()));
        assertRedThenWhiteJpeg(output);

        File png = image("png", "shot.png");
        // For a PNG the output argument is not used: the answer's url is the input path plus
        // .jpeg, and its outputPath must read back as a 6-pixel-wide image.
        JSONObject result = new JSONObject(Plugins.call(converter, "convert2Jpeg", png.getPath(), "ignored.jpg"));
        assertEquals(png.getPath() + ".jpeg", result.getString("url"));
        assertEquals(6, ImageIO.read(new File(result.getString("outputPath"))).getWidth());
    }

    @Test
    public void jpeg2PdfWrapsTheJpeg() throws Exception {
        File jpeg = image("jpg", "page.jpg");
        File pdf = converted("jpeg2Pdf", jpeg.getPath());
        assertEquals(new File(dir.getRoot(), "page.pdf"), pdf);
        // ISO-8859-1 maps each byte to one char, so the binary PDF and the JPEG bytes can be
        // searched as text.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4"));
        // The MediaBox equals the image's pixel size, and the image stream's Length is the JPEG's
        // byte count.
        assertTrue(text.contains("/MediaBox [0 0 6 4]"));
        assertTrue(text.contains("/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length()));
        assertTrue(text.contains(new String(Files.readAllBytes(jpeg.toPath()), StandardCharsets.ISO_8859_1)));
        assertTrue(text.endsWith("%%EOF\n"));
    }

    @Test
    public void unreadableInputGivesTheErrorResult() throws Exception {
        assertEquals(-1, new JSONObject(Plugins.call(converter, "convertGif2Jpeg",
                new File(dir.getRoot(), "missing.gif").getPath())).getInt("errorCode"));
        // A PNG named .jpg is refused too, so jpeg2Pdf is expected to look at the content, not the
        // extension.
        assertEquals(-1, new JSONObject(Plugins.call(converter, "jpeg2Pdf",
                image("png", "not-a-jpeg.jpg").getPath())).getInt("errorCode"));

        // A .jpg that does not decode is left as it is; BitmapFactory gives null for it, as on Android.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notJpeg = dir.newFile("notes.jpg");
        byte[] text = "not a picture".getBytes(StandardCharsets.UTF_8);
        Files.write(notJpeg.toPath(), text);
        // The answer is an empty string, not JSON, and the byte comparison shows the file was not
        // rewritten.
        assertEquals("", Plugins.call(converter, "convert2Jpeg", notJpeg.getPath(), "ignored.jpg"));
        assertArrayEquals(text, Files.readAllBytes(notJpeg.toPath()));
    }
}
