package com.tallevia.convert;

/**
 * A preprocessed source image: one luma plane, two chroma planes and a per-pixel edge weight,
 * each indexed [y][x]. The getters return the live arrays, so callers write into them.
 */
public final class DfliSourceImage {

    private final float[][] y;
    private final float[][] u;
    private final float[][] v;
    private final float[][] edgeWeight;

    public DfliSourceImage(int width, int height) {
        this.y = new float[height][width];
        this.u = new float[height][width];
        this.v = new float[height][width];
        this.edgeWeight = new float[height][width];
    }

    public float[][] getY() {
        return y;
    }

    public float[][] getU() {
        return u;
    }

    public float[][] getV() {
        return v;
    }

    public float[][] getEdgeWeight() {
        return edgeWeight;
    }
}
