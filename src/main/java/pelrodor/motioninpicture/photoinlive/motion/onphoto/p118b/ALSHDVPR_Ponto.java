package pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A point of the mesh. It has its own position (getX/getY), a displaced position
 * (getScaledX/getScaledY) that the texture is mapped to, and a target, the end of its motion
 * arrow. Fixed points never move. Two points are equal when their own positions are.
 */
public class ALSHDVPR_Ponto {

    public static final String CRIAR_TABELA = "CREATE TABLE tb_ponto (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_projeto INTEGER, x REAL, y REAL, x_destino REAL, y_destino REAL, fixo INTEGER)";
    public static final String UPDATE_TABELA = "DROP TABLE IF EXISTS tb_ponto";

    private static final int COR_FIXO = 0xff1e88e5;       // Blue
    private static final int COR_MOVIMENTO = 0xff43a047;  // Green
    private static final int COR_SELECIONADO = 0xffffeb3b; // Yellow
    private static final float RAIO = 8.0f;
    private static final float LARGURA_LINHA = 3.0f;

    /** Database id, -1 until the point is stored. */
    long id = -1;
    private final float x;
    private final float y;
    private float scaledX;
    private float scaledY;
    private float targetX;
    private float targetY;
    private final boolean fixed;
    private boolean selected = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ALSHDVPR_Ponto(float x, float y, boolean fixed) {
        this.x = x;
        this.y = y;
        this.fixed = fixed;
        this.scaledX = x;
        this.scaledY = y;
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * A motion point from (x1, y1) to (x2, y2).
     */
    public ALSHDVPR_Ponto(float x1, float y1, float x2, float y2) {
        this(x1, y1, false);
        this.targetX = x2;
        this.targetY = y2;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScaledX() {
        return scaledX;
    }

    public float getScaledY() {
        return scaledY;
    }

    public float getTargetX() {
        return targetX;
    }

    public float getTargetY() {
        return targetY;
    }

    public void setPosition(float x, float y) {
        this.scaledX = x;
        this.scaledY = y;
    }

    /**
     * Moves the end of the motion arrow.
     */
    public void moveTo(float x, float y) {
        this.targetX = x;
        this.targetY = y;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A copy with every coordinate multiplied by f, keeping the flags and the database id.
     */
    public ALSHDVPR_Ponto scaled(float f) {
        ALSHDVPR_Ponto p = new ALSHDVPR_Ponto(x * f, y * f, fixed);
        p.targetX = targetX * f;
        p.targetY = targetY * f;
        p.scaledX = scaledX * f;
        p.scaledY = scaledY * f;
        p.selected = selected;
        p.id = id;
        return p;
    }

    public float distanceTo(ALSHDVPR_Ponto other) {
        return (float) Math.hypot(other.x - x, other.y - y);
    }

    public ALSHDVPR_Ponto midpoint(ALSHDVPR_Ponto other) {
        return new ALSHDVPR_Ponto((x + other.x) / 2.0f, (y + other.y) / 2.0f, true);
    }

    /**
     * dy/dx, as ALSHDVPR_VerticeModel.slope.
     */
    public float slopeTo(ALSHDVPR_Ponto other) {
        return (other.y - y) / (other.x - x);
    }

    public boolean isWithinDistance(ALSHDVPR_Ponto center, float radius) {
        return distanceTo(center) < radius;
    }

    public boolean isNear(ALSHDVPR_Ponto other, double distance) {
        return distanceTo(other) <= distance;
    }

    /**
     * A dot at the point's position. Sizes are divided by the zoom scale, so they stay the same
     * on screen.
     */
    public void draw(Canvas canvas, int alpha, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? COR_SELECIONADO : (fixed ? COR_FIXO : COR_MOVIMENTO));
        paint.setAlpha(alpha);
        canvas.drawCircle(x, y, RAIO / scale, paint);
    }

    /**
     * The motion arrow, from the point's position to its target.
     */
    public void drawMovement(Canvas canvas, int alpha, float scale) {
        drawLine(canvas, alpha, scale);
        float length = (float) Math.hypot(targetX - x, targetY - y);
        if (length == 0) {
            return;
        }
        // Two head strokes at 30 degrees either side of the reversed arrow direction.
        double angle = Math.atan2(targetY - y, targetX - x);
        float head = Math.min(3 * RAIO / scale, length / 2);
        for (double side : new double[]{Math.PI / 6, -Math.PI / 6}) {
            canvas.drawLine(targetX, targetY, (float) (targetX - head * Math.cos(angle + side)),
                    (float) (targetY - head * Math.sin(angle + side)), paint);
        }
    }

    public void drawLine(Canvas canvas, int alpha, float scale) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LARGURA_LINHA / scale);
        paint.setColor(COR_MOVIMENTO);
        paint.setAlpha(alpha);
        canvas.drawLine(x, y, targetX, targetY, paint);
    }

    /**
     * A dot at each end of the line from the position to the target.
     */
    public void drawEnds(Canvas canvas, int alpha, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COR_MOVIMENTO);
        paint.setAlpha(alpha);
        canvas.drawCircle(x, y, LARGURA_LINHA / scale, paint);
        canvas.drawCircle(targetX, targetY, LARGURA_LINHA / scale, paint);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ALSHDVPR_Ponto)) {
            return false;
        }
        ALSHDVPR_Ponto other = (ALSHDVPR_Ponto) o;
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
