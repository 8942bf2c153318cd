package mojo;

/**
 * One loaded page of a {@link FigureAsset}: the GL texture its entries are cut from.
 */
public final class Figure {

    public final Bone texture;

    Figure(Bone texture) {
        this.texture = texture;
    }
}
