// Stand-in for MaLiLib's WidgetListBase (fi.dy.masa.malilib.gui.widgets.WidgetListBase), for running the mod outside the game.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiScrollBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_339;

/**
 * A scrolling list: initGui() (after setSize, and again whenever the scroll bar's value has
 * changed) makes one row widget per visible entry through createListEntryWidget, stacked by
 * getBrowserEntryHeightFor, starting at the entry the scroll bar points at. Rows are never moved;
 * they are made anew. A click goes to the scroll bar or to the row under the mouse and from there
 * to its controls; the wheel moves three entries a notch. Rows are browserEntryWidth wide (the
 * list width less the scroll bar) and browserEntryHeight (22) high unless the subclass says
 * otherwise.
 */
public abstract class WidgetListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>> extends WidgetBase {
    private static final int SCROLLBAR_WIDTH = 8;
    protected int browserEntryWidth;
    protected int browserEntryHeight = 22;
    private final List<WIDGET> listWidgets = new ArrayList<>();
    private final GuiScrollBar scrollBar = new GuiScrollBar();
    private int shownScrollValue = -1;

    protected WidgetListBase(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.browserEntryWidth = width - 14;
    }

    /**
     * The entries to show, in order.
     */
    protected abstract Collection<TYPE> getAllEntries();

    protected abstract WIDGET createListEntryWidget(int x, int y, int listIndex, boolean isOdd, TYPE entry);

    protected int getBrowserEntryHeightFor(TYPE entry) {
        return this.browserEntryHeight;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.browserEntryWidth = width - 14;
    }

    public GuiScrollBar getScrollbar() {
        return this.scrollBar;
    }

    /**
     * Works out how far the list can scroll (so that the last entry can be shown in full) and makes
     * the rows for the current scroll position.
     */
    public void initGui() {
        List<TYPE> entries = new ArrayList<>(this.getAllEntries());
        int available = this.height - 4;
        int maxValue = entries.size();
        int sum = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            sum += this.getBrowserEntryHeightFor(entries.get(i));
            if (sum > available) {
                break;
            }
            maxValue = i;
        }
        this.scrollBar.setMaxValue(Math.min(maxValue, Math.max(0, entries.size() - 1)));
        this.listWidgets.clear();
        int entryY = this.y + 2;
        int bottom = this.y + 2 + available;
        for (int i = this.scrollBar.getValue(); i < entries.size(); i++) {
            TYPE entry = entries.get(i);
            int entryHeight = this.getBrowserEntryHeightFor(entry);
            if (entryY + entryHeight > bottom && !this.listWidgets.isEmpty()) {
                break;
            }
            this.listWidgets.add(this.createListEntryWidget(this.x + 2, entryY, i, (i & 1) != 0, entry));
            entryY += entryHeight;
        }
        this.shownScrollValue = this.scrollBar.getValue();
    }

    /**
     * The shown rows, in order.
     */
    List<WIDGET> getListWidgets() {
        this.followScrollBar();
        return new ArrayList<>(this.listWidgets);
    }

    /**
     * The controls of the shown rows, in order.
     */
    public List<class_339> getSubWidgets() {
        List<class_339> widgets = new ArrayList<>();
        for (WIDGET widget : this.getListWidgets()) {
            widgets.addAll(widget.getSubWidgets());
        }
        return widgets;
    }

    public void drawContents(class_332 drawContext, int mouseX, int mouseY, float partialTicks) {
        for (WIDGET widget : this.getListWidgets()) {
            widget.render(mouseX, mouseY, widget.isMouseOver(mouseX, mouseY), drawContext);
        }
        this.scrollBar.render(drawContext, this.getScrollBarX(), this.y, SCROLLBAR_WIDTH, this.height);
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        List<WIDGET> widgets = this.getListWidgets();
        if (mouseButton == 0 && this.scrollBar.mouseClicked(mouseX, mouseY, this.getScrollBarX(), this.y, SCROLLBAR_WIDTH, this.height)) {
            return true;
        }
        boolean onTextField = false;
        for (WIDGET widget : widgets) {
            onTextField |= widget.focusTextFieldAt(mouseX, mouseY);
        }
        for (WIDGET widget : widgets) {
            if (widget.isMouseOver(mouseX, mouseY)) {
                return widget.onMouseClicked(mouseX, mouseY, mouseButton) || onTextField;
            }
        }
        return onTextField;
    }

    public boolean onMouseReleased(int mouseX, int mouseY, int mouseButton) {
        this.scrollBar.mouseReleased();
        boolean handled = false;
        for (WIDGET widget : this.getListWidgets()) {
            handled |= widget.onMouseReleased(mouseX, mouseY, mouseButton);
        }
        return handled;
    }

    public boolean onMouseDragged(int mouseX, int mouseY, int mouseButton, double deltaX, double deltaY) {
        if (this.scrollBar.mouseDragged(mouseY, this.y, this.height)) {
            return true;
        }
        boolean handled = false;
        for (WIDGET widget : this.getListWidgets()) {
            handled |= widget.onMouseDragged(mouseX, mouseY, mouseButton, deltaX, deltaY);
        }
        return handled;
    }

    /**
     * Over the list, scrolls three entries a notch (up for a positive amount) and returns true.
     */
    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontalAmount, double verticalAmount) {
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (verticalAmount != 0.0) {
            this.scrollBar.offsetValue(verticalAmount > 0.0 ? -3 : 3);
            this.followScrollBar();
        }
        return true;
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        for (WIDGET widget : this.getListWidgets()) {
            if (widget.onKeyTyped(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public boolean onCharTyped(char typedChar, int modifiers) {
        for (WIDGET widget : this.getListWidgets()) {
            if (widget.onCharTyped(typedChar, modifiers)) {
                return true;
            }
        }
        return false;
    }

    private void followScrollBar() {
        if (this.shownScrollValue >= 0 && this.scrollBar.getValue() != this.shownScrollValue) {
            this.initGui();
        }
    }

    private int getScrollBarX() {
        return this.x + this.width - SCROLLBAR_WIDTH - 1;
    }
}
