/*
 * Textures one triangle of a mesh laid over a bitmap and answers geometric questions about it.
 * splitIntoTriangles seeds the mesh with two triangles that cover the bitmap plus a margin. The
 * constructor records the vertices and their bounding box, which buildCroppedBitmap later uses to
 * cut the triangle's texture out of a full-size render. drawTexture maps that cached crop from the
 * vertices' plain coordinates to their scaled coordinates, and only resetCache or setBitmap force
 * a new crop. The circumcircle, shared-edge and containment tests use only the three vertices.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Tools_control;

public class ALSHDVPR_TriBitmap implements Cloneable {
    private ALSHDVPR_Ponto pointA;
    private ALSHDVPR_Ponto pointB;
    private ALSHDVPR_Ponto pointC;

    private Bitmap bitmap;
    private BitmapShader shader;
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint texturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Size of the cached crop, at least 1 and clipped to the rendered bitmap's right and bottom
     * bounds.
     */
    private float cropWidth;
    private float cropHeight;

    private boolean selected = false;
    private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by every instance; drawOutline divides it by the canvas scale factor at draw time.
     */
    private static float lineWidth = 0.8f;
    public static float dashSize = 8;

    private Path path = new Path();
    /**
     * Bounding box of the vertices, set in the constructor with the minimum clamped at 0;
     * buildCroppedBitmap may move minX or minY, and drawTexture's source points follow that shift.
     */
    private float maxX = 0;
    private float minX = Float.MAX_VALUE;
    private float maxY = 0;
    private float minY = Float.MAX_VALUE;

    // Signed area term used to find on which side of the edge p2-p3 the point p1 lies
    private float area(ALSHDVPR_Ponto p1, ALSHDVPR_Ponto p2, ALSHDVPR_Ponto p3) {
        return (p1.getX() - p3.getX()) * (p2.getY() - p3.getY()) - (p2.getX() - p3.getX()) * (p1.getY() - p3.getY());
    }

    private Bitmap croppedBitmap;

    // Renders the triangle's texture once and crops it to the triangle's bounding box
    private Bitmap buildCroppedBitmap(Bitmap.Config config){
        // The render is cached until resetCache clears it, so later calls return the same crop
        // even if the vertices change.
        if (croppedBitmap == null){
            Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);

            Path path = new Path();
            path.moveTo(pointA.getX(), pointA.getY());
            path.lineTo(pointB.getX(), pointB.getY());
            path.lineTo(pointC.getX(), pointC.getY());
            path.close();

            Canvas c = new Canvas(b);
            // Fills only the triangle with the repeating shader, leaving the rest of the full-size
            // bitmap unpainted.
            c.drawPath(path, texturePaint);
            try {
                cropWidth = maxX - minX;
                cropHeight = maxY - minY;
                cropWidth = cropWidth < 1 ? 1 : cropWidth;
                cropHeight = cropHeight < 1 ? 1 : cropHeight;

                // Clips the box to the render: on a 100-wide bitmap with minX 90 and maxX 130 the
                // width of 40 becomes 100 - 90 = 10.
                cropHeight = Math.round(cropHeight) + Math.round(minY) > b.getHeight() ?
                        b.getHeight() - Math.round(minY) : cropHeight;
                cropWidth = Math.round(cropWidth) + Math.round(minX) > b.getWidth() ?
                        b.getWidth() - Math.round(minX) : cropWidth;

                // A box that starts past the edge, such as minX 120 on a 100-wide render, gives a
                // negative width, so the crop becomes the last one-pixel column.
                if (cropWidth < 1){
                    cropWidth = 1;
                    minX = b.getWidth() - 1;
                }
                if (cropHeight < 1) {
                    cropHeight = 1;
                    minY = b.getHeight() - 1;
                }
                // Pixel (0,0) of the crop is (minX, minY) of the render.
                croppedBitmap = Bitmap.createBitmap(b, (int) minX, (int) minY, (int) cropWidth, (int) cropHeight);
            }
            catch (Exception e){}
        }
        return croppedBitmap;
    }

    // Covers the bitmap (plus a 10% margin) with two triangles
    public static ArrayList<ALSHDVPR_TriBitmap> splitIntoTriangles(Bitmap bitmap){
        ArrayList<ALSHDVPR_TriBitmap> triangles = new ArrayList<>();

        // The margin is 10% of the width on every side, vertically too; a 200x100 bitmap gives
        // corners (-20,-20), (220,-20), (220,120) and (-20,120).
        float surplus = bitmap.getWidth() * 0.1f;
        ALSHDVPR_Ponto p0 = new ALSHDVPR_Ponto(-1 * surplus, -1 * surplus, true);
        ALSHDVPR_Ponto p1 = new ALSHDVPR_Ponto(bitmap.getWidth() + surplus, -1 * surplus, true);
        ALSHDVPR_Ponto p2 = new ALSHDVPR_Ponto(bitmap.getWidth() + surplus, bitmap.getHeight() + surplus, true);
        ALSHDVPR_Ponto p3 = new ALSHDVPR_Ponto(-1 * surplus, bitmap.getHeight() + surplus, true);
        // The two triangles share the diagonal p0-p2 and are both marked selected.
        ALSHDVPR_TriBitmap ABC = new ALSHDVPR_TriBitmap(bitmap, p0, p1, p2);
        ALSHDVPR_TriBitmap ACD = new ALSHDVPR_TriBitmap(bitmap, p2, p3, p0);

        ABC.setSelected(true);
        ACD.setSelected(true);

        triangles.add(ABC);
        triangles.add(ACD);

        return triangles;
    }

    public ALSHDVPR_TriBitmap(Bitmap bitmap, ALSHDVPR_Ponto a, ALSHDVPR_Ponto b, ALSHDVPR_Ponto c){
        this.bitmap = bitmap;
        // REPEAT tiling wraps the texture over parts of a triangle outside the bitmap, such as the
        // margin from splitIntoTriangles.
        this.shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        this.texturePaint.setFilterBitmap(true);
        this.texturePaint.setAntiAlias(true);
        this.texturePaint.setShader(shader);
        this.texturePaint.setStrokeWidth(10.0f);
        pointA = a;
        pointB = b;
        pointC = c;
        ALSHDVPR_Ponto[] pp = {pointA, pointB, pointC};
        // minX and minY are then clamped to 0 because the crop cannot start left of or above the
        // bitmap.
        for (int i = 0; i < 3; i++) {
            minX = minX < pp[i].getX() ? minX : pp[i].getX();
            minY = minY < pp[i].getY() ? minY : pp[i].getY();
            maxX = maxX > pp[i].getX() ? maxX : pp[i].getX();
            maxY = maxY > pp[i].getY() ? maxY : pp[i].getY();
        }
        minX = minX < 0 ? 0 : minX;
        minY = minY < 0 ? 0 : minY;
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setFilterBitmap(true);
        // Dashes of dashSize with gaps twice as long; drawOutline rebuilds this effect for the
        // current scale.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize * 2}, 0));
        dashPaint.setStrokeWidth(lineWidth);
        dashPaint.setColor(Color.BLUE);

        solidPaint.setStrokeWidth(lineWidth);
        dashPaint.setFilterBitmap(true);
        solidPaint.setColor(ALSHDVPR_Tools_control.getMaskColor());
        solidPaint.setFilterBitmap(true);
        solidPaint.setStyle(Paint.Style.FILL);
        solidPaint.setAntiAlias(true);
    }

    public ALSHDVPR_Ponto getPointA() {
        return pointA;
    }

    public ALSHDVPR_Ponto getPointB() {
        return pointB;
    }

    public ALSHDVPR_Ponto getPointC() {
        return pointC;
    }

    private void drawEdge(Canvas canvas, ALSHDVPR_Ponto p1, ALSHDVPR_Ponto p2, boolean forceDrawDash){
        // An edge is drawn solid only when both its end points are selected; otherwise dashes
        // appear only when forced.
        if (p1.isSelected() && p2.isSelected()){
            canvas.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY(), solidPaint);
        }
        else if (forceDrawDash){
            canvas.drawLine(p1.getX(), p1.getY(), p2.getX(), p2.getY(), dashPaint);
        }
    }

    public ALSHDVPR_Ponto findOtherVertex(ALSHDVPR_VerticeModel edge){
        // Returns the first vertex that is neither end of the edge, or null when all three are.
        if (!pointA.equals(edge.firstPoint) && !pointA.equals(edge.secondPoint))
            return pointA;
        if (!pointB.equals(edge.firstPoint) && !pointB.equals(edge.secondPoint))
            return pointB;
        if (!pointC.equals(edge.firstPoint) && !pointC.equals(edge.secondPoint))
            return pointC;
        return null;
    }

    public ALSHDVPR_TriBitmap copy() {
        ALSHDVPR_TriBitmap clone = null;
        try {
            clone = (ALSHDVPR_TriBitmap) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    public ALSHDVPR_VerticeModel findSharedEdge(ALSHDVPR_TriBitmap compare){
        // Checks compare's edges in the order AB, BC, CA and returns the first one whose points
        // are both vertices here, built from compare's points; null when none is shared.
        if (this.hasEdge(compare.getPointA(), compare.getPointB()))
            return new ALSHDVPR_VerticeModel(compare.getPointA(), compare.getPointB());
        if (this.hasEdge(compare.getPointB(), compare.getPointC()))
            return new ALSHDVPR_VerticeModel(compare.getPointB(), compare.getPointC());
        if (this.hasEdge(compare.getPointC(), compare.getPointA()))
            return new ALSHDVPR_VerticeModel(compare.getPointC(), compare.getPointA());
        return null;
    }

    public void drawOutline(Canvas canvas, float scaleFactor){
        // Partly selected triangles show only edges with both ends selected; fully selected ones
        // that are not themselves selected are filled with the mask color at the default alpha.
        if (!allPointsSelected()){
            // Dividing by scaleFactor keeps sizes constant on screen under a canvas scaled by the
            // same factor; a factor of 2 turns the 0.8 width into 0.4.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{dashSize / scaleFactor, dashSize * 2 / scaleFactor}, 0));
            dashPaint.setStrokeWidth(lineWidth / scaleFactor);
            drawEdge(canvas, pointA, pointB, false);
            drawEdge(canvas, pointB, pointC, false);
            drawEdge(canvas, pointC, pointA, false);
        }
        else if (!selected){
            solidPaint.setStrokeWidth(lineWidth / scaleFactor);
            solidPaint.setAlpha(ALSHDVPR_Tools_control.getDefaultAlpha());
            path.reset();
            path.moveTo(getPointA().getX(), getPointA().getY());
            path.lineTo(getPointB().getX(), getPointB().getY());
            path.lineTo(getPointC().getX(), getPointC().getY());
            path.close();
            canvas.drawPath(path, solidPaint);
        }
    }

    public void resetCache() {
        this.croppedBitmap = null;
    }

    // Maps the cropped texture from the original triangle onto the scaled triangle
    public void drawTexture(Canvas canvas, Bitmap.Config config){
        // Extra pixels added to each crop dimension by the pre-scale below.
        int sx = 3;
        int sy = 3;
        Matrix matrix = new Matrix();
        // Sources are relative to the crop origin because the cropped bitmap starts at (minX,
        // minY); destinations are the vertices' scaled positions.
        float[] src = {pointA.getX() - minX, pointA.getY() - minY, pointB.getX() - minX,
                pointB.getY() - minY, pointC.getX() - minX, pointC.getY() - minY};
        float[] dst = {pointA.getScaledX(), pointA.getScaledY(), pointB.getScaledX(),
                pointB.getScaledY(), pointC.getScaledX(), pointC.getScaledY()};

        Bitmap bitmap = buildCroppedBitmap(config);
        // Three point pairs define an affine map onto the scaled triangle; the pre-scale then
        // grows a 100-wide crop by 103/100 about x 50, about 1.5 pixels per side.
        matrix.setPolyToPoly(src,0,dst,0, 3);
        // Slight enlargement so neighbouring triangles overlap without gaps
        matrix.preScale((bitmap.getWidth() + (float) sx) / bitmap.getWidth(),
                (bitmap.getHeight() + (float) sy) / bitmap.getHeight(),
                bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasVertex(ALSHDVPR_Ponto compare){
        return compare.equals(pointA) || compare.equals(pointB) || compare.equals(pointC);
    }
    public boolean hasEdge(ALSHDVPR_Ponto p1, ALSHDVPR_Ponto p2){
        return hasVertex(p1) && hasVertex(p2);
    }

    public double computeAngle(ALSHDVPR_VerticeModel edge){
        // Returns the arctangent of the summed absolute slopes from the opposite vertex to both
        // edge ends; with no opposite vertex the result is 0, and a vertical edge gives pi/2.
        ALSHDVPR_Ponto otherPoint = findOtherVertex(edge);
        float p1slope = 0, p2slope = 0;
        if (otherPoint != null){
            p1slope = Math.abs(new ALSHDVPR_VerticeModel(otherPoint, edge.firstPoint).slope());
            p2slope = Math.abs(new ALSHDVPR_VerticeModel(otherPoint, edge.secondPoint).slope());
        }
        return Math.atan(p1slope + p2slope);
    }

    // Intersection of two perpendicular bisectors; falls back to the third edge when a bisector is vertical
    public ALSHDVPR_Ponto circumcenter(){
        ALSHDVPR_Ponto p1 = pointA.midpoint(pointB);
        ALSHDVPR_Ponto p2 = pointB.midpoint(pointC);

        // A horizontal edge has slope 0, so -1/0 is infinite and its bisector vertical; the edge
        // CA is used instead.
        float m1 = -1 / pointA.slopeTo(pointB);
        if (Float.isInfinite(m1)){
            p1 = pointC.midpoint(pointA);
            m1 = -1 / pointC.slopeTo(pointA);
        }
        float m2 = -1 / pointB.slopeTo(pointC);
        if (Float.isInfinite(m2)){
            p2 = pointC.midpoint(pointA);
            m2 =  -1 / pointC.slopeTo(pointA);
        }
        // Intercepts of the bisectors y = m x + b; x solves m1 x + b1 = m2 x + b2.
        float b1 = p1.getY() - m1 * p1.getX();
        float b2 = p2.getY() - m2 * p2.getX();
        float x = (b1 - b2) / (m2 - m1);
        float y = m1 * x + b1;

        return new ALSHDVPR_Ponto(x, y, true);
    }

    public void setBitmap(Bitmap bitmap) {
        // Clears the crop first so the next drawTexture renders from the new bitmap; the bounding
        // box stays as computed from the vertices.
        resetCache();
        this.bitmap = bitmap;
        this.shader = new BitmapShader(this.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        this.texturePaint.setShader(shader);
    }

    public boolean isWithinCircumcircle(ALSHDVPR_Ponto p){
        if (p == null) return false;
        ALSHDVPR_Ponto center = circumcenter();
        // The radius is the distance from A to the centre.
        return p.isWithinDistance(center, pointA.distanceTo(center));
    }

    public boolean allPointsSelected(){
        return pointA.isSelected() && pointB.isSelected() && pointC.isSelected();
    }

    // The point is inside when it lies on the same side of all three edges
    public boolean containsPoint(ALSHDVPR_Ponto p) {
        boolean b1, b2, b3;
        // Zero counts as non-negative; for triangle (0,0),(4,0),(0,4) and p (1,1) the three terms
        // are 4, 8 and 4, all agree, so p is inside, whatever the vertex winding.
        b1 = area(p, pointA, pointB) < 0;
        b2 = area(p, pointB, pointC) < 0;
        b3 = area(p, pointC, pointA) < 0;
        return (b1 == b2) && (b2 == b3);
    }

    @Override
    public Object clone() {
        // Object.clone is shallow, so the copy shares the vertices, bitmap, paints, path and
        // cached crop with the original.
        return copy();
    }

    @Override
    public String toString() {
        return pointA + " " + pointB + " " + pointC;
    }
}
