/*
 * Shows a movable, maximizable in-game window that hosts one MCEF Chromium browser per tab and
 * draws the active tab's browser texture inside the window frame. The window geometry fields drive
 * all layout. Helper methods derive the content and browser rectangles from them and from the open
 * dropdown's height. Every change to the geometry is followed by clampWindowBounds, rebuildToolbar
 * and resizeBrowser, so the widgets and the browser's pixel size stay in step. Input goes first to
 * the screen's widgets and only then to the active browser, in browser-pixel coordinates. A
 * display handler on the shared MCEF client queues address and title changes onto the game thread,
 * where they update the tabs.
 */
package io.github.vellenor.chromiumbrowser.client.gui;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.lwjgl.glfw.GLFW;

public class McefBrowserScreen extends Screen
{
    /**
     * Shared instance handed out by getOrCreate. onClose only clears the current screen, so
     * reusing this object keeps its tabs and their browsers alive between openings.
     */
    private static McefBrowserScreen instance;

    private static final String DEFAULT_URL = "https://www.google.com";
    private static final int MARGIN = 16;
    private static final int WINDOW_MIN_WIDTH = 320;
    private static final int WINDOW_MIN_HEIGHT = 220;
    private static final int TITLE_BAR_HEIGHT = 22;
    private static final int WINDOW_BORDER = 1;
    private static final int TAB_HEIGHT = 20;
    private static final int TAB_CLOSE_WIDTH = 18;
    private static final int MAX_VISIBLE_TABS = 3;
    private static final int TOOLBAR_HEIGHT = 20;
    private static final int TOOLBAR_GAP = 4;
    private static final int BORDER_COLOR = 0xFF2D3138;
    private static final int TITLE_BAR_COLOR = 0xFF20242B;
    private static final int BACKGROUND_COLOR = 0xCC101317;
    private static final int STATUS_TEXT_COLOR = 0xFFE6E6E6;

    /**
     * Order matters here: activeTabIndex and the indexes captured by tab and dropdown buttons all
     * point into this list.
     */
    private final List<BrowserTab> tabs = new ArrayList<>();
    /**
     * Holds only the visible tab-title buttons, in order starting at visibleTabStart, so
     * refreshTabLabels can relabel them without rebuilding every widget.
     */
    private final List<Button> tabButtons = new ArrayList<>();

    /**
     * Index into tabs. activeTab returns null whenever this is out of range, so callers must
     * handle a missing browser.
     */
    private int activeTabIndex;
    private boolean tabDropdownOpen;
    private EditBox urlBox;
    private Button backButton;
    private Button forwardButton;
    private Button refreshButton;
    private Button minimizeButton;
    private Button maximizeButton;
    private CefDisplayHandlerAdapter displayHandler;
    /**
     * Becomes true once MCEF fails to initialize and is never reset. After that no tab is created
     * and only a status message is drawn.
     */
    private boolean browserUnavailable;
    private int windowX;
    private int windowY;
    private int windowWidth;
    private int windowHeight;
    /**
     * Bounds saved just before maximizing, and put back by toggleMaximize when the window is
     * restored.
     */
    private int restoreWindowX;
    private int restoreWindowY;
    private int restoreWindowWidth;
    private int restoreWindowHeight;
    private boolean maximized;
    private boolean draggingWindow;
    /**
     * Offset from the window's top-left corner to the pointer at the moment the drag starts, so
     * the grabbed point stays under the cursor while dragging.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    public McefBrowserScreen()
    {
        super(Component.literal("Chromium Browser"));
    }

    public static McefBrowserScreen getOrCreate()
    {
        if (instance == null)
        {
            instance = new McefBrowserScreen();
        }
        return instance;
    }

    /**
     * Window bounds must be known before the first tab is created, because createTab sizes the
     * browser from browserWidth and browserHeight. The display handler is registered afterwards
     * because it needs MCEF to be initialized, which createTab ensures.
     */
    @Override
    protected void init()
    {
        super.init();
        this.initializeWindowBounds();

        // When the screen is reopened the tabs already exist, so only the widgets and derived
        // state are rebuilt and the loaded pages are kept.
        if (this.tabs.isEmpty() && !this.browserUnavailable)
        {
            this.createTab(DEFAULT_URL);
        }

        this.registerDisplayHandler();
        this.buildToolbar();
        // Not forced, so text the user is typing in a focused URL box is not overwritten.
        this.syncUrlBoxToActiveTab(false);
        this.resizeBrowser();
        this.refreshNavigationState();
    }

    /**
     * Clamping keeps the window on the resized screen before the widgets are placed again and the
     * browser is given its new pixel size.
     */
    @Override
    public void resize(int width, int height)
    {
        super.resize(width, height);
        this.clampWindowBounds();
        this.rebuildToolbar();
        this.resizeBrowser();
    }

    @Override
    public void tick()
    {
        // Back and forward availability change as pages navigate, and no callback here reports
        // that, so it is polled every tick.
        super.tick();
        this.refreshNavigationState();
    }

    /**
     * Draws the outer border, the title bar, the browser border and background, and then the page
     * texture, or a status message when there is no page to show.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta)
    {
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);

        graphics.fill(this.windowX - WINDOW_BORDER, this.windowY - WINDOW_BORDER, this.windowRight() + WINDOW_BORDER, this.windowBottom() + WINDOW_BORDER, BORDER_COLOR);
        graphics.fill(this.windowX, this.windowY, this.windowRight(), this.windowY + TITLE_BAR_HEIGHT, TITLE_BAR_COLOR);
        graphics.fill(this.browserX() - WINDOW_BORDER, this.browserY() - WINDOW_BORDER, this.browserRight() + WINDOW_BORDER, this.browserBottom() + WINDOW_BORDER, BORDER_COLOR);
        graphics.fill(this.browserX(), this.browserY(), this.browserRight(), this.browserBottom(), BACKGROUND_COLOR);
        graphics.text(this.font, Component.literal("Chromium Browser"), this.windowX + 28, this.windowY + 7, STATUS_TEXT_COLOR);

        MCEFBrowser browser = this.activeBrowser();
        if (this.browserUnavailable)
        {
            graphics.centeredText(this.font, Component.literal("MCEF is not initialized."), this.windowX + this.windowWidth / 2, this.windowY + this.windowHeight / 2 - 5, STATUS_TEXT_COLOR);
            return;
        }

        // Until the browser has produced its first frame, a placeholder is drawn instead of the
        // texture.
        if (browser == null || !browser.isTextureReady())
        {
            graphics.centeredText(this.font, Component.literal("Loading Chromium..."), this.windowX + this.windowWidth / 2, this.windowY + this.windowHeight / 2 - 5, STATUS_TEXT_COLOR);
            return;
        }

        Identifier texture = browser.getTextureIdentifier();
        if (texture != null)
        {
            // The texture is sized to the region both as the drawn size and as the texture size,
            // so the whole texture is mapped onto it. The browser renders at GUI size times the
            // scale, for example 400 GUI pixels at scale 2 gives 800 pixels, so the texture is
            // shrunk back to 400.
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, this.browserX(), this.browserY(), 0.0F, 0.0F, this.browserWidth(), this.browserHeight(), this.browserWidth(), this.browserHeight());
        }
    }

    /**
     * Order of precedence is widgets first, then the title-bar drag strip, then the page. For
     * example, a press at x=150 with windowX=100 starts a drag with dragOffsetX=50.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
    {
        if (super.mouseClicked(event, doubleClick))
        {
            return true;
        }

        // The strip leaves 24 pixels at each end, where the 22-pixel minimize and maximize buttons
        // sit, so clicks on those buttons are not treated as drags.
        if (this.isInTitleDragBounds(event.x(), event.y()))
        {
            this.draggingWindow = true;
            this.dragOffsetX = event.x() - this.windowX;
            this.dragOffsetY = event.y() - this.windowY;
            return true;
        }

        MCEFBrowser browser = this.activeBrowser();
        if (this.isInBrowserBounds(event.x(), event.y()) && browser != null)
        {
            browser.sendMousePress(this.browserMouseX(event.x()), this.browserMouseY(event.y()), event.button());
            browser.setFocus(true);
            return true;
        }

        return false;
    }

    /**
     * Ending a window drag consumes the release so it is not passed to the page. Unlike a press, a
     * release is forwarded wherever the pointer is, with coordinates that may lie outside the
     * page.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event)
    {
        if (this.draggingWindow)
        {
            this.draggingWindow = false;
            return true;
        }

        if (super.mouseReleased(event))
        {
            return true;
        }

        MCEFBrowser browser = this.activeBrowser();
        if (browser == null)
        {
            return false;
        }

        browser.sendMouseRelease(this.browserMouseX(event.x()), this.browserMouseY(event.y()), event.button());
        browser.setFocus(true);
        return true;
    }

    /**
     * Moves are forwarded only while the pointer is over the page, and the widgets still receive
     * every move.
     */
    @Override
    public void mouseMoved(double mouseX, double mouseY)
    {
        MCEFBrowser browser = this.activeBrowser();
        if (browser != null && this.isInBrowserBounds(mouseX, mouseY))
        {
            browser.sendMouseMove(this.browserMouseX(mouseX), this.browserMouseY(mouseY));
        }
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY)
    {
        // The new position is the pointer minus the grab offset. Dragging also clears the
        // maximized flag, so the next toggle maximizes again rather than restoring the saved
        // bounds.
        if (this.draggingWindow)
        {
            this.windowX = (int) (event.x() - this.dragOffsetX);
            this.windowY = (int) (event.y() - this.dragOffsetY);
            this.maximized = false;
            this.clampWindowBounds();
            this.rebuildToolbar();
            this.resizeBrowser();
            return true;
        }

        MCEFBrowser browser = this.activeBrowser();
        if (browser != null && this.isInBrowserBounds(event.x(), event.y()))
        {
            browser.sendMouseMove(this.browserMouseX(event.x()), this.browserMouseY(event.y()));
            return true;
        }

        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Only the vertical scroll amount reaches the page; the horizontal amount is ignored.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount)
    {
        if (super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount))
        {
            return true;
        }

        MCEFBrowser browser = this.activeBrowser();
        if (browser != null && this.isInBrowserBounds(mouseX, mouseY))
        {
            browser.sendMouseWheel(this.browserMouseX(mouseX), this.browserMouseY(mouseY), verticalAmount, 0);
            return true;
        }

        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // While the URL box has focus, Enter submits the address.
        if (this.urlBox != null && this.urlBox.isFocused())
        {
            // Any other key goes to the URL box, never to the page.
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
            {
                this.navigateFromUrlBar();
                return true;
            }
            return super.keyPressed(event);
        }

        // Screen's default handling gets the first chance, including Escape, which closes the
        // screen through onClose rather than reaching the page.
        if (super.keyPressed(event))
        {
            return true;
        }

        MCEFBrowser browser = this.activeBrowser();
        if (browser == null)
        {
            return false;
        }

        // The raw key, scancode and modifiers are forwarded unchanged.
        browser.sendKeyPress(event.key(), event.scancode(), event.modifiers());
        browser.setFocus(true);
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event)
    {
        // Key releases mirror keyPressed: the focused URL box keeps them from the page.
        if (this.urlBox != null && this.urlBox.isFocused())
        {
            return super.keyReleased(event);
        }

        if (super.keyReleased(event))
        {
            return true;
        }

        MCEFBrowser browser = this.activeBrowser();
        if (browser == null)
        {
            return false;
        }

        browser.sendKeyRelease(event.key(), event.scancode(), event.modifiers());
        browser.setFocus(true);
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event)
    {
        if (this.urlBox != null && this.urlBox.isFocused())
        {
            return super.charTyped(event);
        }

        if (super.charTyped(event))
        {
            return true;
        }

        MCEFBrowser browser = this.activeBrowser();
        // A zero code point carries no character, so it is not forwarded.
        if (browser == null || event.codepoint() == 0)
        {
            return false;
        }

        browser.sendKeyTyped((char) event.codepoint(), 0);
        browser.setFocus(true);
        return true;
    }

    /**
     * Escape and other close requests only return to the game. The browsers are not closed, so the
     * pages stay loaded in the shared instance.
     */
    @Override
    public void onClose()
    {
        this.minimizeToGame();
    }

    @Override
    public void removed()
    {
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta)
    {
        // Let the Minecraft world remain visible behind the floating browser frame.
    }

    /**
     * Returning false lets the game keep running while the browser window is open.
     */
    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    /**
     * Lays out the title-bar buttons, the tab row, the optional dropdown and the navigation row.
     * For example, with windowWidth 480 and 5 tabs, the Tabs button is 48 wide and 3 tabs are
     * visible. The available width is 480-32-24-48-8=368, so each tab is 368/3=122 wide: a
     * 104-wide title button plus an 18-wide close button. Tab width is kept between 64 and 148.
     */
    private void buildToolbar()
    {
        // Refilled below with this build's buttons, so refreshTabLabels never addresses buttons
        // from an earlier layout.
        this.tabButtons.clear();

        this.minimizeButton = this.addRenderableWidget(Button.builder(Component.literal("_"), button -> this.minimizeToGame())
                .bounds(this.windowX, this.windowY, TITLE_BAR_HEIGHT, TITLE_BAR_HEIGHT)
                .build());
        // The label reflects the current state, so the button is rebuilt whenever maximized
        // changes.
        this.maximizeButton = this.addRenderableWidget(Button.builder(Component.literal(this.maximized ? "[]" : "^"), button -> this.toggleMaximize())
                .bounds(this.windowRight() - TITLE_BAR_HEIGHT, this.windowY, TITLE_BAR_HEIGHT, TITLE_BAR_HEIGHT)
                .build());

        int tabX = this.contentX();
        int tabY = this.contentY();
        boolean showTabDropdown = this.tabs.size() > MAX_VISIBLE_TABS;
        int tabsButtonWidth = showTabDropdown ? 48 : 0;
        int newTabWidth = 24;
        int visibleTabs = Math.min(MAX_VISIBLE_TABS, this.tabs.size());
        int availableTabWidth = Math.max(60, this.windowWidth - MARGIN * 2 - newTabWidth - tabsButtonWidth - 8);
        int tabWidth = Math.max(64, Math.min(148, availableTabWidth / Math.max(1, visibleTabs)));

        int visibleStart = this.visibleTabStart();
        for (int offset = 0; offset < visibleTabs; offset++)
        {
            // Each lambda captures a fixed tab index. The toolbar is rebuilt on every change to
            // the tabs, so these indexes stay in range.
            int index = visibleStart + offset;
            Button tabButton = Button.builder(this.tabLabel(index), button -> this.switchToTab(index))
                    .bounds(tabX, tabY, tabWidth - TAB_CLOSE_WIDTH, TAB_HEIGHT)
                    .build();
            this.tabButtons.add(tabButton);
            this.addRenderableWidget(tabButton);
            this.addRenderableWidget(Button.builder(Component.literal("x"), button -> this.closeTab(index))
                    .bounds(tabX + tabWidth - TAB_CLOSE_WIDTH, tabY, TAB_CLOSE_WIDTH, TAB_HEIGHT)
                    .build());
            tabX += tabWidth + TOOLBAR_GAP;
        }

        if (showTabDropdown)
        {
            // Toggling the dropdown changes browserY, so the widgets, the URL box and the browser
            // size are all recomputed.
            this.addRenderableWidget(Button.builder(Component.literal("Tabs"), button ->
                    {
                        this.tabDropdownOpen = !this.tabDropdownOpen;
                        this.rebuildToolbar();
                        this.syncUrlBoxToActiveTab(true);
                        this.resizeBrowser();
                    })
                    .bounds(tabX, tabY, tabsButtonWidth, TAB_HEIGHT)
                    .build());
            tabX += tabsButtonWidth + TOOLBAR_GAP;
        }

        // Pulled left when needed so the button never reaches past the right margin.
        this.addRenderableWidget(Button.builder(Component.literal("+"), button -> this.addNewTab())
                .bounds(Math.min(tabX, this.windowRight() - MARGIN - newTabWidth), tabY, newTabWidth, TAB_HEIGHT)
                .build());

        if (showTabDropdown && this.tabDropdownOpen)
        {
            // The dropdown sits under the tab row. Its height, from tabDropdownHeight, pushes the
            // navigation row and the page down.
            this.buildTabDropdown(this.contentY() + TAB_HEIGHT + TOOLBAR_GAP);
        }

        int toolbarY = this.contentY() + TAB_HEIGHT + TOOLBAR_GAP + this.tabDropdownHeight();
        int x = this.contentX();
        this.backButton = this.addRenderableWidget(Button.builder(Component.literal("<"), button ->
                {
                    MCEFBrowser browser = this.activeBrowser();
                    if (browser != null && browser.canGoBack())
                    {
                        browser.goBack();
                    }
                })
                .bounds(x, toolbarY, 24, TOOLBAR_HEIGHT)
                .build());

        // Navigation buttons are 24 wide with a 4-pixel gap, so each one starts 28 pixels after
        // the previous.
        x += 28;
        this.forwardButton = this.addRenderableWidget(Button.builder(Component.literal(">"), button ->
                {
                    MCEFBrowser browser = this.activeBrowser();
                    if (browser != null && browser.canGoForward())
                    {
                        browser.goForward();
                    }
                })
                .bounds(x, toolbarY, 24, TOOLBAR_HEIGHT)
                .build());

        x += 28;
        this.refreshButton = this.addRenderableWidget(Button.builder(Component.literal("R"), button ->
                {
                    MCEFBrowser browser = this.activeBrowser();
                    if (browser != null)
                    {
                        browser.reload();
                    }
                })
                .bounds(x, toolbarY, 24, TOOLBAR_HEIGHT)
                .build());

        x += 28;
        // The URL box fills the rest of the row up to the right margin, but is never narrower than
        // 60.
        this.urlBox = this.addRenderableWidget(new EditBox(this.font, x, toolbarY, Math.max(60, this.windowRight() - MARGIN - x), TOOLBAR_HEIGHT, Component.literal("URL")));
        this.urlBox.setMaxLength(2048);
    }

    private void buildTabDropdown(int y)
    {
        // Dropdown entries are as wide as the content area but held between 140 and 260 pixels,
        // stacked one TAB_HEIGHT apart.
        int dropdownWidth = Math.min(260, Math.max(140, this.windowWidth - MARGIN * 2));
        for (int i = 0; i < this.tabs.size(); i++)
        {
            int index = i;
            this.addRenderableWidget(Button.builder(this.dropdownTabLabel(index), button -> this.switchToTab(index))
                    .bounds(this.contentX(), y + i * TAB_HEIGHT, dropdownWidth, TAB_HEIGHT)
                    .build());
        }
    }

    /**
     * Does nothing when MCEF cannot start, leaving callers with no active browser. Otherwise the
     * browser is created at its pixel size, GUI size times the scale, and the new tab becomes
     * active.
     */
    private void createTab(String url)
    {
        if (!this.ensureMcef())
        {
            return;
        }

        int scale = this.guiScale();
        MCEFBrowser browser = MCEF.createBrowser(url, true, this.browserWidth() * scale, this.browserHeight() * scale);
        browser.useBrowserControls(true);
        browser.setFocus(true);

        BrowserTab tab = new BrowserTab(browser, url);
        this.tabs.add(tab);
        this.activeTabIndex = this.tabs.size() - 1;
    }

    /**
     * The dropdown is closed and the URL box is force-filled with the new tab's address, even if
     * the box had focus.
     */
    private void addNewTab()
    {
        this.createTab(DEFAULT_URL);
        this.tabDropdownOpen = false;
        this.rebuildToolbar();
        this.syncUrlBoxToActiveTab(true);
        this.resizeBrowser();
    }

    private void closeActiveTab()
    {
        this.closeTab(this.activeTabIndex);
    }

    /**
     * Out-of-range indexes are ignored. The last remaining tab is never removed; it is reset to
     * the default page instead, so at least one browser stays open once one exists.
     */
    private void closeTab(int index)
    {
        if (index < 0 || index >= this.tabs.size())
        {
            return;
        }

        if (this.tabs.size() <= 1)
        {
            BrowserTab tab = this.tabs.get(index);
            if (tab != null)
            {
                tab.browser.loadURL(DEFAULT_URL);
                tab.url = DEFAULT_URL;
                tab.title = "New Tab";
            }
            this.activeTabIndex = index;
            this.syncUrlBoxToActiveTab(true);
            this.refreshTabLabels();
            return;
        }

        BrowserTab removed = this.tabs.remove(index);
        // The removed tab owns its browser, so the browser is closed as soon as the tab leaves the
        // list.
        removed.browser.close();
        this.tabDropdownOpen = false;

        // Keeps the same tab active when one before it goes. For example, with the active tab at
        // 3, closing tab 1 makes it 2. Closing the active last tab of 5, index 4, selects min(4,
        // 3)=3.
        if (this.activeTabIndex > index)
        {
            this.activeTabIndex--;
        }
        else if (this.activeTabIndex == index)
        {
            this.activeTabIndex = Math.max(0, Math.min(index, this.tabs.size() - 1));
        }

        this.rebuildToolbar();
        this.syncUrlBoxToActiveTab(true);
        this.resizeBrowser();
    }

    /**
     * Gives the chosen tab focus and rebuilds the layout. The browser is resized on activation
     * because resizeBrowser only ever resizes the active tab.
     */
    private void switchToTab(int index)
    {
        if (index < 0 || index >= this.tabs.size())
        {
            return;
        }

        this.activeTabIndex = index;
        MCEFBrowser browser = this.activeBrowser();
        if (browser != null)
        {
            browser.setFocus(true);
        }
        this.tabDropdownOpen = false;
        this.rebuildToolbar();
        this.syncUrlBoxToActiveTab(true);
        this.refreshNavigationState();
        this.resizeBrowser();
    }

    /**
     * All widgets are recreated because their positions depend on the window geometry and the tab
     * count. The new URL box starts unfocused, so the unforced sync below still fills it.
     */
    private void rebuildToolbar()
    {
        this.clearWidgets();
        this.buildToolbar();
        this.syncUrlBoxToActiveTab(false);
        this.refreshNavigationState();
    }

    private void navigateFromUrlBar()
    {
        MCEFBrowser browser = this.activeBrowser();
        if (browser == null || this.urlBox == null)
        {
            return;
        }

        // Stored on the tab right away, so the URL box shows the normalized address before the
        // page reports an address change.
        String url = normalizeUrl(this.urlBox.getValue());
        BrowserTab tab = this.activeTab();
        if (tab != null)
        {
            tab.url = url;
        }
        this.urlBox.setValue(url);
        // Clearing the screen's focus takes it off the URL box, so later keys go to the page.
        this.setFocused(null);
        browser.loadURL(url);
        browser.setFocus(true);
    }

    /**
     * Tries to initialize MCEF only when it is not yet initialized. One failure marks the browser
     * unavailable for the life of this screen.
     */
    private boolean ensureMcef()
    {
        if (this.browserUnavailable)
        {
            return false;
        }

        if (!MCEF.isInitialized() && !MCEF.initialize())
        {
            this.browserUnavailable = true;
            return false;
        }

        return true;
    }

    /**
     * Registered at most once. The handler is added to the shared client, so it hears every
     * browser, and tabFor drops events for browsers that are not in this screen's tabs.
     * Minecraft.execute moves each update onto the client thread before tab state is touched.
     */
    private void registerDisplayHandler()
    {
        if (this.displayHandler != null || this.browserUnavailable || !MCEF.isInitialized())
        {
            return;
        }

        this.displayHandler = new CefDisplayHandlerAdapter()
        {
            @Override
            public void onAddressChange(CefBrowser browser, CefFrame frame, String url)
            {
                Minecraft.getInstance().execute(() -> McefBrowserScreen.this.updateTabUrl(browser, url));
            }

            @Override
            public void onTitleChange(CefBrowser browser, String title)
            {
                Minecraft.getInstance().execute(() -> McefBrowserScreen.this.updateTabTitle(browser, title));
            }

            // Returning false lets the default handling of console messages go ahead.
            @Override
            public boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity severity, String message, String source, int line)
            {
                return false;
            }
        };
        MCEF.getClient().addDisplayHandler(this.displayHandler);
    }

    /**
     * The URL box is synced without forcing, so a focused box the user is editing is not
     * overwritten by page redirects.
     */
    private void updateTabUrl(CefBrowser browser, String url)
    {
        BrowserTab tab = this.tabFor(browser);
        if (tab == null)
        {
            return;
        }

        tab.url = url;
        if (tab == this.activeTab())
        {
            this.syncUrlBoxToActiveTab(false);
        }
    }

    private void updateTabTitle(CefBrowser browser, String title)
    {
        BrowserTab tab = this.tabFor(browser);
        if (tab == null)
        {
            return;
        }

        // Blank or null titles fall back to "New Tab" so labels never go empty.
        tab.title = title == null || title.isBlank() ? "New Tab" : title;
        this.refreshTabLabels();
    }

    /**
     * Matches by browser identifier rather than by object reference. Returns null for a null
     * browser or for one that belongs to no current tab.
     */
    private BrowserTab tabFor(CefBrowser browser)
    {
        if (browser == null)
        {
            return null;
        }

        int id = browser.getIdentifier();
        for (BrowserTab tab : this.tabs)
        {
            if (tab.browser.getIdentifier() == id)
            {
                return tab;
            }
        }
        return null;
    }

    /**
     * With force, the active tab's address replaces the box text even while it has focus. Without
     * it, a focused box is left alone. With no active tab the box is emptied.
     */
    private void syncUrlBoxToActiveTab(boolean force)
    {
        if (this.urlBox == null)
        {
            return;
        }

        BrowserTab tab = this.activeTab();
        if (tab == null)
        {
            this.urlBox.setValue("");
            return;
        }

        if (force || !this.urlBox.isFocused())
        {
            this.urlBox.setValue(tab.url);
        }
    }

    /**
     * Button i shows tab visibleTabStart()+i, which matches how buildToolbar created the buttons.
     */
    private void refreshTabLabels()
    {
        for (int i = 0; i < this.tabButtons.size(); i++)
        {
            this.tabButtons.get(i).setMessage(this.tabLabel(this.visibleTabStart() + i));
        }
    }

    /**
     * Back and forward are enabled only when the active browser can navigate that way, and refresh
     * whenever a browser exists.
     */
    private void refreshNavigationState()
    {
        MCEFBrowser browser = this.activeBrowser();
        boolean hasBrowser = browser != null;

        if (this.backButton != null)
        {
            this.backButton.active = hasBrowser && browser.canGoBack();
        }
        if (this.forwardButton != null)
        {
            this.forwardButton.active = hasBrowser && browser.canGoForward();
        }
        if (this.refreshButton != null)
        {
            this.refreshButton.active = hasBrowser;
        }
        this.refreshTabLabels();
    }

    /**
     * Falls back from the title to the URL to "New Tab", flattens line breaks and shortens
     * anything over 13 characters to 12 plus "...". For example, "Search results page" becomes
     * "Search resul...". The active tab gets a "* " prefix.
     */
    private Component tabLabel(int index)
    {
        BrowserTab tab = this.tabs.get(index);
        String title = tab.title == null || tab.title.isBlank() ? tab.url : tab.title;
        if (title == null || title.isBlank())
        {
            title = "New Tab";
        }
        title = title.replace('\n', ' ').replace('\r', ' ');
        if (title.length() > 13)
        {
            title = title.substring(0, 12) + "...";
        }
        return Component.literal((index == this.activeTabIndex ? "* " : "") + title);
    }

    /**
     * Same fallbacks as tabLabel, but with a 28-character limit and a 1-based number, for example
     * "* 2. Some page" for the active second tab.
     */
    private Component dropdownTabLabel(int index)
    {
        BrowserTab tab = this.tabs.get(index);
        String title = tab.title == null || tab.title.isBlank() ? tab.url : tab.title;
        if (title == null || title.isBlank())
        {
            title = "New Tab";
        }
        title = title.replace('\n', ' ').replace('\r', ' ');
        if (title.length() > 28)
        {
            title = title.substring(0, 27) + "...";
        }
        return Component.literal((index == this.activeTabIndex ? "* " : "") + (index + 1) + ". " + title);
    }

    /**
     * Shows three tabs starting one before the active tab, clamped to the list. For example, with
     * 6 tabs: active 0 gives 0, active 3 gives 2 (tabs 2 to 4), and active 5 gives min(4, 3)=3.
     */
    private int visibleTabStart()
    {
        if (this.tabs.size() <= MAX_VISIBLE_TABS)
        {
            return 0;
        }
        return Math.max(0, Math.min(this.activeTabIndex - 1, this.tabs.size() - MAX_VISIBLE_TABS));
    }

    /**
     * Nonzero only while the dropdown is open and shown. For example, 5 tabs give 5*20+4=104
     * pixels.
     */
    private int tabDropdownHeight()
    {
        return this.tabDropdownOpen && this.tabs.size() > MAX_VISIBLE_TABS ? this.tabs.size() * TAB_HEIGHT + TOOLBAR_GAP : 0;
    }

    /**
     * Detaches the display handler from the shared client and closes every tab's browser. The
     * empty tab list means a later init would create a fresh tab and register a new handler.
     */
    private void closeBrowserResources()
    {
        if (this.displayHandler != null && MCEF.isInitialized())
        {
            MCEF.getClient().removeDisplayHandler(this.displayHandler);
            this.displayHandler = null;
        }

        for (BrowserTab tab : this.tabs)
        {
            tab.browser.close();
        }
        this.tabs.clear();
    }

    /**
     * Setting no screen returns to the game without touching the tabs.
     */
    private void minimizeToGame()
    {
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Restores the saved bounds, or saves the current ones and fills the screen with a 6-pixel
     * inset. For example, a 427-wide screen gives a 415-wide window. Either way the bounds are
     * clamped and the layout and browser size are rebuilt.
     */
    private void toggleMaximize()
    {
        if (this.maximized)
        {
            this.windowX = this.restoreWindowX;
            this.windowY = this.restoreWindowY;
            this.windowWidth = this.restoreWindowWidth;
            this.windowHeight = this.restoreWindowHeight;
            this.maximized = false;
        }
        else
        {
            this.restoreWindowX = this.windowX;
            this.restoreWindowY = this.windowY;
            this.restoreWindowWidth = this.windowWidth;
            this.restoreWindowHeight = this.windowHeight;
            this.windowX = WINDOW_BORDER + 5;
            this.windowY = WINDOW_BORDER + 5;
            this.windowWidth = Math.max(WINDOW_MIN_WIDTH, this.width - (WINDOW_BORDER + 5) * 2);
            this.windowHeight = Math.max(WINDOW_MIN_HEIGHT, this.height - (WINDOW_BORDER + 5) * 2);
            this.maximized = true;
        }

        this.clampWindowBounds();
        this.rebuildToolbar();
        this.resizeBrowser();
    }

    private void initializeWindowBounds()
    {
        // Only runs while no size has been set, which is the first init. For example, on a 640x360
        // screen the window is 320x312 at x=304, y=24, and the clamp below leaves it there.
        if (this.windowWidth <= 0 || this.windowHeight <= 0)
        {
            this.windowWidth = Math.max(WINDOW_MIN_WIDTH, this.width / 2);
            this.windowHeight = Math.max(WINDOW_MIN_HEIGHT, this.height - MARGIN * 3);
            this.windowX = Math.max(MARGIN / 2, this.width - this.windowWidth - MARGIN);
            this.windowY = 24;
            this.restoreWindowX = this.windowX;
            this.restoreWindowY = this.windowY;
            this.restoreWindowWidth = this.windowWidth;
            this.restoreWindowHeight = this.windowHeight;
        }
        this.clampWindowBounds();
    }

    /**
     * Limits the size to the screen minus 12 pixels, never below the minimum, then keeps a 6-pixel
     * inset. On a screen smaller than the minimum the lower bound wins, so the window sits at 6
     * and runs past the far edge.
     */
    private void clampWindowBounds()
    {
        this.windowWidth = Math.max(WINDOW_MIN_WIDTH, Math.min(this.windowWidth, Math.max(WINDOW_MIN_WIDTH, this.width - WINDOW_BORDER * 12)));
        this.windowHeight = Math.max(WINDOW_MIN_HEIGHT, Math.min(this.windowHeight, Math.max(WINDOW_MIN_HEIGHT, this.height - WINDOW_BORDER * 12)));
        this.windowX = Math.max(WINDOW_BORDER * 6, Math.min(this.windowX, this.width - this.windowWidth - WINDOW_BORDER * 6));
        this.windowY = Math.max(WINDOW_BORDER * 6, Math.min(this.windowY, this.height - this.windowHeight - WINDOW_BORDER * 6));
    }

    /**
     * Only the active browser is resized. Other tabs keep their old size until switchToTab resizes
     * them.
     */
    private void resizeBrowser()
    {
        MCEFBrowser browser = this.activeBrowser();
        if (browser == null)
        {
            return;
        }

        int scale = this.guiScale();
        browser.resize(this.browserWidth() * scale, this.browserHeight() * scale);
    }

    private BrowserTab activeTab()
    {
        if (this.tabs.isEmpty() || this.activeTabIndex < 0 || this.activeTabIndex >= this.tabs.size())
        {
            return null;
        }
        return this.tabs.get(this.activeTabIndex);
    }

    private MCEFBrowser activeBrowser()
    {
        BrowserTab tab = this.activeTab();
        return tab == null ? null : tab.browser;
    }

    /**
     * Half-open bounds: the right and bottom edges belong to the frame, not to the page.
     */
    private boolean isInBrowserBounds(double mouseX, double mouseY)
    {
        return mouseX >= this.browserX() && mouseY >= this.browserY() && mouseX < this.browserRight() && mouseY < this.browserBottom();
    }

    private boolean isInTitleDragBounds(double mouseX, double mouseY)
    {
        return mouseX >= this.windowX + 24 && mouseX < this.windowRight() - 24
                && mouseY >= this.windowY && mouseY < this.windowY + TITLE_BAR_HEIGHT;
    }

    /**
     * Converts a GUI position to a browser pixel. For example, with browserX 120, mouse 170.5 and
     * scale 2, this gives (int)(50.5*2)=101.
     */
    private int browserMouseX(double mouseX)
    {
        return (int) ((mouseX - this.browserX()) * this.guiScale());
    }

    private int browserMouseY(double mouseY)
    {
        return (int) ((mouseY - this.browserY()) * this.guiScale());
    }

    /**
     * Never below 1, so browser sizes and mouse coordinates are never multiplied by zero.
     */
    private int guiScale()
    {
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }

    private int browserX()
    {
        return this.contentX();
    }

    /**
     * The page starts below the title bar, a gap, the tab row, a gap, the open dropdown, the
     * toolbar and another gap. For example, windowY 24 gives contentY 50 and browserY
     * 50+20+20+8=98.
     */
    private int browserY()
    {
        return this.contentY() + TAB_HEIGHT + TOOLBAR_HEIGHT + TOOLBAR_GAP * 2 + this.tabDropdownHeight();
    }

    private int browserRight()
    {
        return this.windowRight() - MARGIN;
    }

    private int browserBottom()
    {
        return this.windowBottom() - MARGIN;
    }

    /**
     * At least 1 so browser creation and resizing never receive a zero size.
     */
    private int browserWidth()
    {
        return Math.max(1, this.browserRight() - this.browserX());
    }

    private int browserHeight()
    {
        return Math.max(1, this.browserBottom() - this.browserY());
    }

    private int contentX()
    {
        return this.windowX + MARGIN;
    }

    private int contentY()
    {
        return this.windowY + TITLE_BAR_HEIGHT + TOOLBAR_GAP;
    }

    private int windowRight()
    {
        return this.windowX + this.windowWidth;
    }

    private int windowBottom()
    {
        return this.windowY + this.windowHeight;
    }

    private static String normalizeUrl(String rawUrl)
    {
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isBlank())
        {
            return DEFAULT_URL;
        }

        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://") || lower.startsWith("about:"))
        {
            return url;
        }

        if (looksLikeDomain(url))
        {
            return "https://" + url;
        }

        // Anything that is not a URL or a domain becomes a URL-encoded search query, with + for spaces.
        return "https://www.google.com/search?q=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /**
     * True when the last dot is neither first nor among the last two characters and everything
     * after it is a letter. For example, "example.org" is true, while "v1.2" and "localhost" are
     * false.
     */
    private static boolean looksLikeDomain(String url)
    {
        int dotIndex = url.lastIndexOf('.');
        if (dotIndex <= 0 || dotIndex >= url.length() - 2)
        {
            return false;
        }

        String suffix = url.substring(dotIndex + 1);
        for (int i = 0; i < suffix.length(); i++)
        {
            if (!Character.isLetter(suffix.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs a browser, which the tab owns and closes on removal, with the last known URL and title
     * used for labels and the URL box.
     */
    private static final class BrowserTab
    {
        private final MCEFBrowser browser;
        private String title = "New Tab";
        private String url;

        private BrowserTab(MCEFBrowser browser, String url)
        {
            this.browser = browser;
            this.url = url;
        }
    }
}
