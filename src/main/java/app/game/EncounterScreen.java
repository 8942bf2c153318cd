/*
 * Shows one randomly chosen encounter as a single-item carousel, and opens the store screen held
 * in pool slot 247 when that item is selected. readFrom must fill the encounter list before
 * onShow, which indexes into it. onShow only narrows the choice when StoreScreen.focusCurrent is
 * true and some store product fails StoreScreen.shade. In that case it prefers encounters whose
 * kind also fails shade, and otherwise any encounter can be picked. The chosen encounter's kind is
 * also the product the store scrolls to.
 */
package app.game;

import mojo.DataReader;
import mojo.Image;
import mojo.NativeBridge;
import mojo.PoolableNode;
import mojo.ui.WidgetGroup;
import mojo.util.MathUtil;

public final class EncounterScreen extends CarouselScreen
{
	@Override
	public final void onShow()
	{
		int idx;
		Encounter encounter;
		// The single carousel item is allocated only on the first show and reused afterwards.
		if(this.images==null) allocate(1);
		StoreScreen gaj=(StoreScreen)PoolableNode.pool[247];
		_1:
		{
			if(StoreScreen.focusCurrent())
			{
				boolean allOwned=true;
				for(int i=0;i<gaj.products.length;i++){if(!StoreScreen.shade(gaj.products[i].productId)){allOwned=false;break;}};
				if(!allOwned)
				{
					int q=0;
					// Counts the candidate encounters; if there are none, the next line falls back
					// to any encounter.
					for(int i=0;i<encounters.length;i++){if(!StoreScreen.shade(encounters[i].kind)){++q;continue;};};
					if(q==0){idx=MathUtil.randomRange(0,encounters.length-1);break _1;};
					// q becomes a random rank among the candidates, and the loop stops at the
					// candidate of that rank. Example: with candidates at indices 1 and 4 and q=1,
					// the first decrement leaves 0 and the second gives -1, so index 4 is chosen.
					q=MathUtil.randomRange(0,q-1);
					for(int i=0;i<encounters.length;i++){if(!StoreScreen.shade(encounters[i].kind)&&--q<0){idx=i;break _1;};};
					idx=0;
					break _1;
				}
			}
			idx=MathUtil.randomRange(0,encounters.length-1);
		}
		encounter=encounters[idx];
		setItem(0,encounter.imageId,encounter.title,encounter.buttonLabel);
		gaj.scrollToProduct(encounter.kind);
		super.onShow();
		setTitleText(encounter.description,-1);
	}
	@Override
	public final void readFrom(DataReader in)
	{
		int l=in.readInt();
    this.encounters=new Encounter[l];
    for(int j=0;j<encounters.length;j++)
    {
      Encounter encounter=new Encounter();
      encounter.readFrom(in);
      encounters[j]=encounter;
    }
	}
	private Encounter[] encounters;
	@Override
	public final void onPress(int i,int j)
	{
		panel.onPress(i,j);
	}
	@Override
	public final void onDrag(int i,int j)
	{
	}
	@Override
	public final void onRelease(int i,int j)
	{
		if(panel.hasFocus())
		{
			panel.onRelease(i,j);
			return;
		}
		// A release while the panel lacks focus dismisses the screen instead of reaching the
		// panel.
		dismiss();
	}
	@Override
	protected final void onItemSelected(int k)
	{
		NativeBridge.instance.reset();
		StoreScreen store=(StoreScreen)PoolableNode.pool[247];
		store.parent=parent;
		GameApp.instance.setScreen(store);
	}
	@Override
	public final void buildButtons(WidgetGroup group)
	{
		addCaptionButton(group,1,null,Image.get(29));
		addIndexedButton(group,2,NLS("MORE"),null,-1);
	}
	@Override
	public final void createPanel()
	{
		super.createPanel();
		alpha=0;
	}
}
