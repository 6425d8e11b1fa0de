package inform.agent.schemes;

/**
 * Gradient fills; a shape's BrushPattern holds the value (from 10000 on, apart from the plain
 * patterns).
 */
public enum GradientPattern {
    pgtHoriz1(10000),
    pgtHoriz2(10001),
    pgtVert1(10002),
    pgtVert2(10003),
    pgtRadial1(10004),
    pgtRadial2(10005),
    pgtRadial3(10006),
    pgtRadial4(10007),
    pgtDiamond2(10008),
    pgtHorizCylinder1(10009),
    pgtVertCylinder1(10010),
    pgtDiagCylinder1(10011),
    pgtDiagCylinder3(10012);

    private final int value;

    GradientPattern(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
