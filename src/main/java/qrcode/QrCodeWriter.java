/*
 * Encodes a string as a QR code with the ZXing Encoder and draws the resulting module matrix into
 * a BitMatrix of at least the requested size. Each module is drawn as a square block whose side is
 * a whole-number scale factor, and the code is centred with a quiet-zone margin. The four-argument
 * encode calls the five-argument version with null hints. Hints can change the error correction
 * level and the margin, and they are also passed on to the encoder.
 */
package qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.Writer;

import com.google.zxing.common.BitMatrix;

import java.util.Map;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

public final class QrCodeWriter implements Writer {

    // Scales the code matrix up to at least the requested size and centers it
    private static BitMatrix scaleMatrix(QRCode loQRCode, int maxWidth, int maxHeight, int quietZone) {
        ByteMatrix matrix = loQRCode.getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int codeWidth = matrix.getWidth();
        int codeHeight = matrix.getHeight();
        // Each output side is the requested size or the code plus a quiet zone on both sides,
        // whichever is larger. For example, a 21-module code with quietZone 4 needs 29, so a
        // request of 200 gives 200, and a request of 0 gives 29.
        int outputWidth = Math.max(maxWidth, codeWidth + (quietZone << 1));
        int outputHeight = Math.max(maxHeight, codeHeight + (quietZone << 1));
        // Integer division gives the largest whole scale that fits the code and its quiet zone
        // along both axes. For example, 200 / 29 = 6.
        int multiple = Math.min(outputWidth / (codeWidth + (quietZone << 1)), outputHeight / (codeHeight + (quietZone << 1)));
        // Padding centres only the scaled code, so any space left over from the integer division
        // becomes extra margin. For example, (200 - 21 * 6) / 2 = 37, and with a request of 0 it
        // is (29 - 21) / 2 = 4.
        int leftPadding = (outputWidth - (codeWidth * multiple)) / 2;
        int topPadding = (outputHeight - (codeHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < codeHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < codeWidth; inputX++, outputX += multiple) {
                if (matrix.get(inputX, inputY) == 1) {
                    // Fills a multiple-by-multiple block for each dark module, and light modules
                    // stay unset.
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {

        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is accepted for width and height, and it produces the smallest size that holds the
        // code and its quiet zone.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
              "Requested dimensions are too small: " + width + 'x' + height);
        }

        // These defaults apply when no hint overrides them: error correction level L and a margin
        // of 4 modules.
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // The hint value is converted with toString and then valueOf, so either an
                // ErrorCorrectionLevel constant or its name as a string, such as "H", is accepted.
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        // The full hints map is passed to the encoder as well, so hints other than error
        // correction and margin can still affect the encoding.
        QRCode loQRCode = Encoder.encode(contents, errorCorrectionLevel, hints);
        return scaleMatrix(loQRCode, width, height, quietZone);
    }

}
