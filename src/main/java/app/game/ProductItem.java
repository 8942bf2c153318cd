package app.game;

import mojo.DataReader;
import mojo.PoolableNode;
import mojo.Unit;

public final class ProductItem extends PoolableNode
{
    public int productId;
    public String name;
    public String description;
    public int sortOrder;
    public int type;

    String price;
    Unit state;

    @Override
    public final void readFrom(DataReader in)
    {
        // Read order must match the data: id, sort order, localized name and description, then
        // type.
        productId = in.readInt();
        sortOrder = in.readUnsigned();
        name = NLS(in.readString());
        description = NLS(in.readString());
        type = in.readInt();
    }
}
