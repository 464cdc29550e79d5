/*
 * Holds an edge between two points, gives its slope and compares edges as unordered pairs for the
 * triangle's shared-edge and angle code.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b;

public class ALSHDVPR_VerticeModel {
    public ALSHDVPR_Ponto firstPoint;
    public ALSHDVPR_Ponto secondPoint;

    public ALSHDVPR_VerticeModel(ALSHDVPR_Ponto firstPoint, ALSHDVPR_Ponto secondPoint) {
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
    }

    public float slope(){
        // A vertical edge divides by zero, giving an infinite slope, or NaN when both points
        // coincide.
        return ((secondPoint.getY() - firstPoint.getY()) / (secondPoint.getX() - firstPoint.getX()));
    }

    // Edges are equal regardless of the order of their end points
    @Override
    public boolean equals(Object o) {
        ALSHDVPR_VerticeModel compareEdge = (ALSHDVPR_VerticeModel) o;
        if (!compareEdge.firstPoint.equals(this.firstPoint) && !compareEdge.firstPoint.equals(this.secondPoint)) {
            return false;
        }
        return compareEdge.secondPoint.equals(this.firstPoint) || compareEdge.secondPoint.equals(this.secondPoint);
    }

}
