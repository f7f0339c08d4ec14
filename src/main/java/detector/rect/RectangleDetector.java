/*
 * Finds four corner points of a dark region in a binary image. It starts from a small box around a
 * point (the image centre by default) and pushes each side outward until that side's edge line
 * holds no black pixels. It then probes short diagonal lines inward from each box corner and takes
 * the first black pixel on each. The constructor fixes and checks the starting box, and detect()
 * does the growing and probing. hasBlackInRange and findBlackPoint are the pixel probes detect()
 * relies on, and detect() throws NotFoundException when the box reaches an image edge or a corner
 * probe finds nothing.
 */
package detector.rect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * This class is used to find the four corners of the QR Code
 */
public final class RectangleDetector {
    /**
     * Side length of the default starting box; 10 gives halfSize 5, so a box around (x, y) spans
     * x-5..x+5 and y-5..y+5.
     */
    private static final int INIT_SIZE = 10;
    /**
     * Pixel offset that adjustCorners adds to or subtracts from each found corner coordinate.
     */
    private static final int CORR = 1;

    private final BitMatrix image;
    private final int width;
    private final int height;
    /**
     * Edges of the starting box. detect() copies them into locals, so each call starts from the
     * same box.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public RectangleDetector(BitMatrix image) throws NotFoundException {
        this(image, INIT_SIZE, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * halfSize uses integer division, so initSize 11 behaves like 10. Example: initSize 10, x 50,
     * y 40 gives left 45, right 55, top 35, bottom 45. A box touching or crossing any image edge
     * is rejected here, including bottom equal to height or right equal to width.
     */
    public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        int halfSize = initSize / 2;
        this.left = x - halfSize;
        this.right = x + halfSize;
        this.top = y - halfSize;
        this.bottom = y + halfSize;

        if (this.top < 0 || this.left < 0 || this.bottom >= this.height || this.right >= this.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Each outer round grows right, bottom, left, then top, and rounds repeat while any side met
     * black. Each side's scan spans the other sides' current values, so a side grown earlier in
     * the round widens the later scans.
     */
    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean sizeExceeded = false;

        // Starts true so the first round always runs; a round in which no side meets black ends
        // the loop.
        boolean aBlackPointFoundOnBorder = true;
        // These flags persist across rounds. Before a side has met black it keeps moving over
        // white lines, so a start box in a white area still travels out to the region. After that
        // it stops at the first white line.
        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;

        while (aBlackPointFoundOnBorder) {
            aBlackPointFoundOnBorder = false;

            /*
             * Ab hier erweitern wir den Suchraum, von Innerhalb des QR Codes, nach außen, in alle 4 Richtungen,
             * bis ein neuer Rand gefunden wurde.
             */

            // ..nach Rechts
            boolean rightBorderNotFound = true;
            // Example: right is 55, columns 55 and 56 contain black and 57 does not. right
            // advances to 57 and stops there, because the flag for this side is now set.
            while ((rightBorderNotFound||!atLeastOneBlackPointFoundOnRight) && right < width) {
                rightBorderNotFound = hasBlackInRange(top, bottom, right, false);
                if(rightBorderNotFound)
                {
                    right ++;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnRight = true;
                }
                else if(!atLeastOneBlackPointFoundOnRight){
                    right++;
                }
            }

            // Reaching the image width means no white line was found past the region. The break
            // skips the remaining sides, and the check after the loop throws.
            sizeExceeded = right >= width;
            if(sizeExceeded)break;

            // ..nach Unten
            boolean bottomBorderNotFound = true;
            while ((bottomBorderNotFound||!atLeastOneBlackPointFoundOnBottom) && bottom < height) {
                bottomBorderNotFound = hasBlackInRange(left, right, bottom, true);
                if(bottomBorderNotFound)
                {
                    bottom ++;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnBottom = true;
                }
                else if(!atLeastOneBlackPointFoundOnBottom){
                    bottom++;
                }
            }

            sizeExceeded = bottom >= height;
            if(sizeExceeded)break;

            // ..nach Links
            boolean leftBorderNotFound = true;
            while ((leftBorderNotFound||!atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                leftBorderNotFound = hasBlackInRange(top, bottom, left, false);
                if(leftBorderNotFound)
                {
                    left --;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnLeft = true;
                }
                else if(!atLeastOneBlackPointFoundOnLeft){
                    left--;
                }
            }

            sizeExceeded = left < 0;
            if(sizeExceeded)break;

            // ..nach Oben
            boolean topBorderNotFound = true;
            while ((topBorderNotFound||!atLeastOneBlackPointFoundOnTop) && top >= 0) {
                topBorderNotFound = hasBlackInRange(left, right, top, true);
                if(topBorderNotFound)
                {
                    top --;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnTop = true;
                }
                else if(!atLeastOneBlackPointFoundOnTop){
                    top--;
                }
            }

            sizeExceeded = top < 0;
            if(sizeExceeded)break;
        }

        if (sizeExceeded) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The box width limits how far each diagonal probe reaches from its corner.
        int maxSize = right - left;

        /*
         * Hier werden die 4 Ecken durch Absuchen des Umfeldes des QR Codes gefunden.
         */

        ResultPoint z = null;
        // Bottom-left corner. For i = 1, 2, and so on, the probe walks the segment from (left,
        // bottom-i) toward (left+i, bottom). The first black pixel therefore lies on the diagonal
        // nearest that corner. For i = 1 the distance is about 1.41, which rounds to one step, so
        // only (left, bottom-1) is checked.
        for (int i = 1; i < maxSize; i++) {
            z = findBlackPoint(left, bottom - i , left + i, bottom);
            if (z != null) {
                break;
            }
        }

        if (z == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint t = null;

        for (int i = 1; i < maxSize; i++) {
            // Top-left corner, probing from (left, top+i) toward (left+i, top).
            t = findBlackPoint(left, top + i, left + i, top);
            if (t != null) {
                break;
            }
        }

        if (t == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint x = null;

        for (int i = 1; i < maxSize; i++) {
            // Top-right corner, probing from (right, top+i) toward (right-i, top).
            x = findBlackPoint(right, top + i, right - i, top);
            if (x != null) {
                break;
            }
        }

        if (x == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint y = null;

        for (int i = 1; i < maxSize; i++) {
            // Bottom-right corner, probing from (right, bottom-i) toward (right-i, bottom).
            y = findBlackPoint(right, bottom - i, right - i, bottom);
            if (y != null) {
                break;
            }
        }

        if (y == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The arguments map to parameters as follows: bottom-right to z, bottom-left to t,
        // top-right to x and top-left to y. Inside adjustCorners the names therefore do not match
        // the ones used here.
        return adjustCorners(y, z, x, t);
    }

    /**
     * If horizontal is true, scans x from a to b on row c; otherwise scans y from a to b in column
     * c. Both ends are inclusive, and the scan returns true at the first black pixel.
     */
    private boolean hasBlackInRange(int a, int b, int c, boolean horizontal) {
        if (horizontal) {
            for (int x = a; x <= b; x++) {
                if (image.get(x, c)) {
                    return true;
                }
            }
        } else {
            for (int y = a; y <= b; y++) {
                if (image.get(c, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Shifts each found corner by one pixel; the direction depends on which half
     * of the image the first point lies in.
     */
    private ResultPoint[] adjustCorners(ResultPoint z, ResultPoint t, ResultPoint x, ResultPoint y) {
        float zX = z.getX();
        float zY = z.getY();
        float tX = t.getX();
        float tY = t.getY();
        float xX = x.getX();
        float xY = x.getY();
        float yX = y.getX();
        float yY = y.getY();

        // The branch depends only on parameter z's x against half the image width; for example,
        // width 100 and z.x 40 take the first branch. The returned order is parameters y, t, x, z,
        // each moved by CORR in both axes with signs set per point and branch.
        if (zX < this.width / 2.0f) {
            return new ResultPoint[] { new ResultPoint(yX - CORR, yY + CORR), new ResultPoint(tX + CORR, tY + CORR),
                    new ResultPoint(xX - CORR, xY - CORR), new ResultPoint(zX + CORR, zY - CORR), };
        } else {
            return new ResultPoint[] { new ResultPoint(yX + CORR, yY + CORR), new ResultPoint(tX + CORR, tY - CORR),
                    new ResultPoint(xX - CORR, xY + CORR), new ResultPoint(zX - CORR, zY - CORR), };
        }
    }

    /**
     * steps is the rounded Euclidean length of the segment. Samples i = 0..steps-1 are rounded to
     * integer pixels, so the start point is checked and the end point is not. Returns the first
     * black sample as integer coordinates, or null.
     */
    private ResultPoint findBlackPoint(float fromX, float fromY, float toX, float toY) {

        // Walks along the line and returns the first black point,
        // or null if none is found

        int steps = MathUtils.round(MathUtils.distance(fromX, fromY, toX, toY));
        float stepX = (toX - fromX) / steps;
        float stepY = (toY - fromY) / steps;

        for (int i = 0; i < steps; ++i) {
            int x = MathUtils.round(fromX + stepX * i);
            int y = MathUtils.round(fromY + stepY * i);
            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }

        return null;
    }

}
