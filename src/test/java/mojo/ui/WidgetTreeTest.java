package mojo.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import mojo.EventListener;

import org.junit.Test;

/**
 * A screen panel built the way Screen.createContainer builds it: a full-screen Container with a
 * FillLayout holding a vertical content group, here with a ScrollPanel of rows and a button placed
 * straight in the container.
 */
public class WidgetTreeTest {

    private final List<Integer> clicks = new ArrayList<Integer>();

    private final EventListener recorder = new EventListener() {
        @Override
        public void handleEvent(int type, Object source, Object data) {
            clicks.add(type);
        }
    };

    private Container panel;
    private ScrollPanel list;
    private StackPanel button;

    private StackPanel row(int id, int height) {
        StackPanel row = new StackPanel();
        LayoutParams params = LayoutParams.of(5, 5);
        params.setHeight(height);
        row.setLayoutParams(params);
        row.setId(id);
        row.addListener(recorder);
        return row;
    }

    /**
     * Ten rows of 100 in a 1280x720 panel, and a 200x80 button at the bottom right.
     */
    private void build() {
        panel = new Container();
        panel.setLayout(new FillLayout());
        panel.setBounds(0, 0, 1280, 720);

        WidgetGroup content = new WidgetGroup();
        content.setLayout(BoxLayout.VERTICAL);
        content.setLayoutParams(LayoutParams.FILL);
        list = new ScrollPanel();
        for (int i = 1; i <= 10; i++) {
            list.add(row(i, 100));
        }
        content.add(list);
        panel.add(content);

        button = row(20, 80);
        LayoutParams params = LayoutParams.of(2, 4);
        params.setWidth(200, 0);
        params.setHeight(80);
        button.setLayoutParams(params);
        panel.add(button);

        panel.requestLayout();
    }

    @Test
    public void layoutFillsThePanelStacksTheRowsAndAlignsTheButton() {
        build();

        assertEquals(720, list.height);
        assertEquals(1280, list.width);
        // Rows get equal slots one under the other, beyond the visible height.
        Widget third = list.getChild(2);
        assertEquals(0, third.x);
        assertEquals(200, third.y);
        assertEquals(1280, third.width);
        assertEquals(100, third.height);
        assertEquals(900, list.getChild(9).y);
        // Alignment 2/4 puts the button in the bottom right corner.
        assertEquals(1080, button.x);
        assertEquals(640, button.y);
    }

    @Test
    public void tapOnARowSendsItsIdAndADragScrollsInstead() {
        build();

        panel.onPress(300, 250);
        panel.onRelease(302, 252);
        assertEquals(1, clicks.size());
        assertEquals(3, (int) clicks.get(0));

        // A move of more than 6 pixels scrolls the list; its release is no click.
        panel.onPress(300, 250);
        panel.onDrag(300, 230);
        panel.onDrag(300, 200);
        panel.onRelease(300, 200);
        assertEquals(1, clicks.size());
    }

    @Test
    public void buttonClicksOnlyWhenReleasedOverIt() {
        build();

        panel.onPress(1100, 700);
        panel.onRelease(1270, 650);
        assertEquals(1, clicks.size());
        assertEquals(20, (int) clicks.get(0));

        panel.onPress(1100, 700);
        panel.onDrag(900, 700);
        panel.onRelease(900, 700);
        assertEquals(1, clicks.size());
    }
}
