package app.game;

import mojo.DataReader;
import mojo.PoolableNode;
import mojo.Unit;

public final class ProductItem extends PoolableNode
{
    public int productId;
    public String name;
    public String description;
    public int imageId;
    public int type;

    String price;
    Unit priceLabel;

    @Override
    public final void readFrom(DataReader in)
    {
        // Read order must match the data: id, image id, localized name and description, then
        // type.
        productId = in.readInt();
        imageId = in.readUnsigned();
        name = NLS(in.readString());
        description = NLS(in.readString());
        type = in.readInt();
    }
}
