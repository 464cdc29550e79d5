/*
 * Keeps a triangulation over a bitmap that starts from the triangles splitIntoTriangles gives and
 * grows one point at a time. Each insertion splits the triangle holding the point into three, and
 * legalize flips shared edges through split until the circumcircle and angle tests pass. render
 * paints only triangles whose corners are all selected, and updatePontos first moves every
 * non-fixed point to its target. Both lists are copy-on-write, so loops iterate a snapshot while
 * insertions add and remove triangles.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.Delaunay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_TriBitmap;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_VerticeModel;

public class ALSHDVPR_Delaunay {

    public ALSHDVPR_Delaunay(Bitmap bitmap) {
        this.bitmap = bitmap;

        triangles.addAll(ALSHDVPR_TriBitmap.splitIntoTriangles(bitmap));
    }


    /**
     * Flips the diagonal shared by two adjacent triangles: both are removed and replaced by two
     * triangles joining their far vertices. For example, ABC and ABD sharing AB become C-A-D and
     * C-B-D, returned in that order.
     */
    private List<ALSHDVPR_TriBitmap> split(ALSHDVPR_TriBitmap triangle, ALSHDVPR_TriBitmap neighbour) {

        List<ALSHDVPR_TriBitmap> trianglesToLegalize = new CopyOnWriteArrayList<ALSHDVPR_TriBitmap>();
        triangles.remove(triangle);
        triangles.remove(neighbour);

        triangle.resetCache();
        neighbour.resetCache();

        ALSHDVPR_VerticeModel sharedEdge = triangle.findSharedEdge(neighbour);
        ALSHDVPR_Ponto leftPoint = triangle.findOtherVertex(sharedEdge);
        ALSHDVPR_Ponto rightPoint = neighbour.findOtherVertex(sharedEdge);

        ALSHDVPR_TriBitmap leftTriangle = new ALSHDVPR_TriBitmap(this.bitmap, leftPoint, sharedEdge.firstPoint, rightPoint);
        ALSHDVPR_TriBitmap rightTriangle = new ALSHDVPR_TriBitmap(this.bitmap, leftPoint, sharedEdge.secondPoint, rightPoint);

        triangles.add(leftTriangle);
        triangles.add(rightTriangle);

        trianglesToLegalize.add(leftTriangle);
        trianglesToLegalize.add(rightTriangle);
        return trianglesToLegalize;
    }


    /**
     * Linear scan; returns null when no other triangle has both endpoints of the edge.
     */
    private ALSHDVPR_TriBitmap findNeighbor(ALSHDVPR_TriBitmap triangle, ALSHDVPR_VerticeModel edge) {
        for (ALSHDVPR_TriBitmap other : triangles) {
            if (!other.equals(triangle) && other.hasEdge(edge.firstPoint, edge.secondPoint)) {
                return other;
            }
        }
        return null;
    }


    /**
     * Checks the edge facing the newly inserted point. It flips when the neighbour's far vertex
     * lies in the triangle's circumcircle or the two angles facing the edge sum past pi. Because
     * split gets the neighbour first, both new triangles contain point and otherPoint, and the
     * recursion checks their two outer edges.
     */
    private void legalize(ALSHDVPR_Ponto point, ALSHDVPR_TriBitmap triangle, ALSHDVPR_VerticeModel edge) {
        ALSHDVPR_TriBitmap neighbour = findNeighbor(triangle, edge);
        if (neighbour != null) {
            ALSHDVPR_Ponto otherPoint = neighbour.findOtherVertex(edge);
            double angle = triangle.computeAngle(edge) + neighbour.computeAngle(edge);
            if (isInside(triangle, otherPoint) || angle > Math.PI) {
                List<ALSHDVPR_TriBitmap> triangles = split(neighbour, triangle);
                ALSHDVPR_VerticeModel newEdge = new ALSHDVPR_VerticeModel(point, otherPoint);
                ALSHDVPR_Ponto midPoint1 = triangles.get(0).findOtherVertex(newEdge);
                ALSHDVPR_Ponto midPoint2 = triangles.get(1).findOtherVertex(newEdge);
                legalize(point, triangles.get(0), new ALSHDVPR_VerticeModel(midPoint1, otherPoint));
                legalize(point, triangles.get(1), new ALSHDVPR_VerticeModel(otherPoint, midPoint2));
            }
        }
    }


    private boolean isInside(ALSHDVPR_TriBitmap triangle, ALSHDVPR_Ponto point) {
        return triangle.isWithinCircumcircle(point);
    }

    public Bitmap render(Bitmap.Config config) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, config);

        Canvas canvas = new Canvas(resultBitmap);

        for (ALSHDVPR_TriBitmap triangle : getTriangles()) {
            // Triangles with any unselected corner are left undrawn.
            if (triangle.allPointsSelected()) {
                triangle.drawTexture(canvas, config);
            }
        }

        return resultBitmap;
    }

    /**
     * Drops each triangle's cached data, then asks the garbage collector to run; triangles and
     * points stay in place.
     */
    public void recycle() {
        for (ALSHDVPR_TriBitmap triangle : triangles) {
            triangle.resetCache();
        }
        System.gc();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        for (ALSHDVPR_TriBitmap triangle : triangles) {
            triangle.setBitmap(bitmap);
        }
    }

    public void removePontos(List<ALSHDVPR_Ponto> pontosASeremRemovidos) {
        pontos.removeAll(pontosASeremRemovidos);
        rebuild();
    }

    /**
     * The point is recorded even when no triangle contains it, and then no triangle changes.
     * Otherwise the containing triangle becomes three triangles meeting at p, and each former edge
     * is legalized.
     */
    public void insertPonto(ALSHDVPR_Ponto p) {
        pontos.add(p);

        ALSHDVPR_TriBitmap triangle = null;
        for (ALSHDVPR_TriBitmap t : triangles) {
            if (t.containsPoint(p)) {
                triangle = t;
                break;
            }
        }

        if (triangle != null) {
            ALSHDVPR_TriBitmap t1 = new ALSHDVPR_TriBitmap(bitmap, triangle.getPointA(), triangle.getPointB(), p);
            ALSHDVPR_TriBitmap t2 = new ALSHDVPR_TriBitmap(bitmap, triangle.getPointB(), triangle.getPointC(), p);
            ALSHDVPR_TriBitmap t3 = new ALSHDVPR_TriBitmap(bitmap, triangle.getPointC(), triangle.getPointA(), p);

            triangles.add(t1);
            triangles.add(t2);
            triangles.add(t3);

            triangles.remove(triangle);

            legalize(p, t1, new ALSHDVPR_VerticeModel(triangle.getPointA(), triangle.getPointB()));
            legalize(p, t2, new ALSHDVPR_VerticeModel(triangle.getPointB(), triangle.getPointC()));
            legalize(p, t3, new ALSHDVPR_VerticeModel(triangle.getPointC(), triangle.getPointA()));
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public List<ALSHDVPR_TriBitmap> getTriangles() {
        return triangles;
    }

    public List<ALSHDVPR_Ponto> getPontos() {
        return pontos;
    }

    /**
     * Recreates the base triangles and inserts every remaining point again in its old order;
     * removePontos relies on this.
     */
    public void rebuild() {
        List<ALSHDVPR_Ponto> oldPontos = new CopyOnWriteArrayList<ALSHDVPR_Ponto>(pontos);
        triangles.clear();
        pontos.clear();
        triangles.addAll(ALSHDVPR_TriBitmap.splitIntoTriangles(bitmap));
        for (ALSHDVPR_Ponto p : oldPontos) {
            insertPonto(p);
        }
    }

    public void updatePontos() {
        for (ALSHDVPR_Ponto ponto : getPontos()) {
            if (!ponto.isFixed()) {
                ponto.setPosition(ponto.getTargetX(), ponto.getTargetY());
            }
        }
    }

    private Bitmap bitmap;
    private List<ALSHDVPR_TriBitmap> triangles = new CopyOnWriteArrayList<ALSHDVPR_TriBitmap>();
    private List<ALSHDVPR_Ponto> pontos = new CopyOnWriteArrayList<ALSHDVPR_Ponto>();


}
