package com.zentaria.f914.util;
import com.zentaria.f914.browser.jcef.logging.JcefBrowserDebugState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

public final class JcefBrowserLauncher {
    private static final Color CHROME_MEDIA_NOTICE = new Color(0xF59E0B);
    private static final Color CHROME_MEDIA_NOTICE_BG = new Color(0xFFF7E6);

    private static final Font CHROME_FONT = new Font("SansSerif", Font.PLAIN, 13);

    private record TabUiBundle(JPanel root, ScheduledExecutorService statusWatcher, String title,
                               AtomicReference<String> externalFallbackUrl) {
    }

    private record ChromeThemePalette(Color frameBackground, Color toolbarBackground, Color omniboxBackground,
                                      Color omniboxBorder, Color text, Color mutedText, Color navEnabled,
                                      Color navDisabled, Color control) {
    }

    /**
     * Builds the tab chrome around uiComponent: a toolbar with navigation, omnibox and window
     * controls, plus a hidden media notice row under it. cefBrowser is passed through untyped to
     * the navigation helpers.
     */
    private static TabUiBundle createStandaloneTabUi(String title, String initialDisplayUrl, String eventType,
                                                     Object cefBrowser, Component uiComponent) {
        ChromeThemePalette palette = resolveChromeThemePalette();
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(palette.frameBackground());
        root.add(uiComponent, BorderLayout.CENTER);
        // Holds the trimmed initial URL and is shared with the status watcher and the
        // open-external action, which reads it as the fallback.
        AtomicReference<String> externalFallbackUrl =
                new AtomicReference<>(StringUtils.trimToEmpty(initialDisplayUrl));

        JTextField addressField = new JTextField(StringUtils.defaultString(initialDisplayUrl));
        installBrowserContentFocusBridge(uiComponent, addressField);
        JButton backBtn = createChromeNavButton("\u2190", 16f, palette.navEnabled());
        JButton forwardBtn = createChromeNavButton("\u2192", 16f, palette.navEnabled());
        JButton reloadBtn = createChromeNavButton("\u21BB", 18f, palette.navEnabled());

        setChromeButtonTooltips(backBtn,
                i18n("jcef.window.tooltip.back", "Back"),
                i18n("jcef.window.tooltip.back", "Back"));
        setChromeButtonTooltips(forwardBtn,
                i18n("jcef.window.tooltip.forward", "Forward"),
                i18n("jcef.window.tooltip.forward", "Forward"));
        setChromeButtonTooltips(reloadBtn,
                i18n("jcef.window.tooltip.reload", "Reload"),
                i18n("jcef.window.tooltip.reload", "Reload"));

        addressField.setFont(CHROME_FONT);
        addressField.setBorder(new EmptyBorder(5, 6, 5, 8));
        // The transparent, non-opaque field lets the omnibox wrapper's background and rounded
        // border show through.
        addressField.setBackground(new Color(0, 0, 0, 0));
        addressField.setOpaque(false);
        addressField.setForeground(palette.text());
        addressField.setCaretColor(palette.text());
        applyChromeNavButtonPalette(backBtn, palette);
        applyChromeNavButtonPalette(forwardBtn, palette);
        applyChromeNavButtonPalette(reloadBtn, palette);
        // A new tab has no history, so back and forward start in the false state.
        updateChromeNavButtonState(backBtn, false);
        updateChromeNavButtonState(forwardBtn, false);

        // Button state is refreshed right after navigating, rather than waiting for the watcher.
        backBtn.addActionListener(e -> {
            goBack(cefBrowser);
            refreshChromeNavigationButtons(cefBrowser, backBtn, forwardBtn);
        });
        forwardBtn.addActionListener(e -> {
            goForward(cefBrowser);
            refreshChromeNavigationButtons(cefBrowser, backBtn, forwardBtn);
        });
        reloadBtn.addActionListener(e -> reload(cefBrowser));
        // The normalized input is written back into the field before loading. The URL that is
        // actually loaded also passes through prepareSignedSsoEntryUrlForOa with this tab's
        // eventType.
        addressField.addActionListener(e -> {
            String next = resolveNavigableInput(addressField.getText());
            addressField.setText(next);
            loadUrl(cefBrowser, prepareSignedSsoEntryUrlForOa(next, eventType));
        });

        JButton openExternalBtn = createChromeWindowControlButton("\u2197", 15f, palette.control());
        JButton maximizeBtn = createChromeWindowControlButton("\u25A1", 14f, palette.control());
        JButton closeBtn = createChromeWindowControlButton("×", 13f, palette.control());
        setChromeButtonTooltips(openExternalBtn,
                i18n("jcef.window.tooltip.openExternal", "Open in external browser"),
                i18n("jcef.window.tooltip.openExternal", "Open in external browser"));
        setChromeButtonTooltips(closeBtn,
                i18n("jcef.window.tooltip.close", "Close"),
                i18n("jcef.window.tooltip.close", "Close"));
        JPanel mediaNoticeRow = createUnsupportedMediaNoticeRow(palette);

        JPanel navBar = new JPanel(new BorderLayout(8, 0));
        navBar.setBackground(palette.toolbarBackground());
        navBar.setBorder(new EmptyBorder(6, 10, 6, 10));
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        btns.setOpaque(false);
        btns.add(backBtn);
        btns.add(forwardBtn);
        btns.add(reloadBtn);
        navBar.add(btns, BorderLayout.WEST);

        JPanel omniboxWrapper = new JPanel(new BorderLayout());
        omniboxWrapper.setOpaque(true);
        omniboxWrapper.setBackground(palette.omniboxBackground());
        omniboxWrapper.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(palette.omniboxBorder(), 1, true),
                new EmptyBorder(0, 0, 0, 0)));
        JLabel lockIcon = new JLabel("\u2699");
        lockIcon.setFont(CHROME_FONT.deriveFont(Font.PLAIN, 13f));
        lockIcon.setForeground(palette.mutedText());
        lockIcon.setBorder(new EmptyBorder(0, 10, 0, 0));
        omniboxWrapper.add(lockIcon, BorderLayout.WEST);
        omniboxWrapper.add(addressField, BorderLayout.CENTER);
        navBar.add(omniboxWrapper, BorderLayout.CENTER);

        JPanel windowControls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        windowControls.setOpaque(false);
        windowControls.add(openExternalBtn);
        windowControls.add(maximizeBtn);
        windowControls.add(closeBtn);
        navBar.add(windowControls, BorderLayout.EAST);

        JPanel topContainer = new JPanel(new BorderLayout());
        topContainer.setBackground(palette.toolbarBackground());
        topContainer.add(navBar, BorderLayout.NORTH);
        topContainer.add(mediaNoticeRow, BorderLayout.SOUTH);
        root.add(topContainer, BorderLayout.NORTH);

        // The debug log snapshot is taken at click time, not when the tab is built.
        openExternalBtn.addActionListener(e -> openCurrentUrlExternally(addressField, externalFallbackUrl, eventType,
                JcefBrowserDebugState.getInstance().snapshot().recentLogs()));

        // This acts only when the owning frame is a JFrame. It toggles between EXPANDED and
        // NORMAL, and the button state follows the new mode.
        maximizeBtn.addActionListener(e -> {
            Frame frame = resolveOwningFrame(uiComponent);
            if (frame instanceof JFrame) {
                BaselineDockBinding.DockMode mode = getBaselineFrameMode((JFrame) frame);
                if (mode == BaselineDockBinding.DockMode.EXPANDED) {
                    setBaselineFrameMode((JFrame) frame, BaselineDockBinding.DockMode.NORMAL, "toolbar_restore");
                    updateWindowControlButtonState(maximizeBtn, false);
                } else {
                    setBaselineFrameMode((JFrame) frame, BaselineDockBinding.DockMode.EXPANDED, "toolbar_expand");
                    updateWindowControlButtonState(maximizeBtn, true);
                }
            }
        });

        closeBtn.addActionListener(e -> {
            Frame frame = resolveOwningFrame(uiComponent);
            if (frame != null) {
                // When this returns true the close is treated as handled and the frame is not
                // disposed here.
                if (closeBaselineHostOnMac(frame)) {
                    return;
                }
                frame.dispose();
            }
        });
        // The maximize button starts in the non-expanded state, whatever mode the frame is in.
        updateWindowControlButtonState(maximizeBtn, false);

        // The watcher executor is returned in the bundle, so the caller holds a reference to it.
        ScheduledExecutorService statusWatcher = startAddressFieldWatcher(cefBrowser, addressField, backBtn,
                forwardBtn, openExternalBtn, mediaNoticeRow, externalFallbackUrl, title);
        return new TabUiBundle(root, statusWatcher, title, externalFallbackUrl);
    }

    /**
     * Pressing inside the browser component pulls focus off the address field, so keys go to the
     * page instead of the omnibox. Does nothing when browserUi is null.
     */
    private static void installBrowserContentFocusBridge(Component browserUi, JTextField addressField) {
        if (browserUi == null) {
            return;
        }
        browserUi.setFocusable(true);
        browserUi.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (addressField != null && addressField.isFocusOwner()) {
                    addressField.transferFocus();
                }
                // Both requests are made; requestFocus can also move focus when the window is not
                // the focused one.
                browserUi.requestFocusInWindow();
                browserUi.requestFocus();
            }
        });
    }

    /**
     * The notice row wraps a single JTextArea. findUnsupportedMediaNoticeTextArea relies on this
     * to measure it.
     */
    private static JPanel createUnsupportedMediaNoticeRow(ChromeThemePalette palette) {
        JPanel row = new JPanel(new BorderLayout());
        row.setBackground(palette.toolbarBackground());
        // The left and right insets are subtracted from the width available to the text when its
        // height is computed.
        row.setBorder(new EmptyBorder(0, 174, 6, 96));
        JTextArea bubble = createUnsupportedMediaNoticeTextArea(i18n("jcef.window.media.unsupportedHint",
                "This content may require an external app, media player, or system browser. Open it in an external browser to continue."));
        row.add(bubble, BorderLayout.CENTER);
        row.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // Hidden rows are skipped, because recomputing would give them a non-zero height.
                if (row.isVisible()) {
                    updateUnsupportedMediaNoticePreferredHeight(row, true);
                }
            }
        });
        // The row starts hidden with a 0x0 preferred size so it takes no layout space. The null
        // button means no highlight is applied yet.
        setUnsupportedMediaNoticeVisible(row, null, false);
        return row;
    }

    /**
     * Test hook that only delegates.
     */
    static JTextArea createUnsupportedMediaNoticeTextAreaForTest(String text) {
        return createUnsupportedMediaNoticeTextArea(text);
    }

    /**
     * The text area is read-only and not focusable, so the notice cannot take focus from the page
     * or the omnibox. It wraps on word boundaries and starts at one row. A null text becomes
     * empty.
     */
    private static JTextArea createUnsupportedMediaNoticeTextArea(String text) {
        JTextArea bubble = new JTextArea(StringUtils.defaultString(text));
        bubble.setFont(CHROME_FONT.deriveFont(Font.PLAIN, 13f));
        bubble.setForeground(new Color(0x7A4B00));
        bubble.setOpaque(true);
        bubble.setBackground(CHROME_MEDIA_NOTICE_BG);
        bubble.setEditable(false);
        bubble.setFocusable(false);
        bubble.setLineWrap(true);
        bubble.setWrapStyleWord(true);
        bubble.setRows(1);
        bubble.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CHROME_MEDIA_NOTICE, 1, true),
                new EmptyBorder(6, 10, 6, 10)));
        return bubble;
    }

    /**
     * Test hook that only delegates.
     */
    static int resolveUnsupportedMediaNoticeTextHeightForTest(JTextArea textArea, int availableWidth) {
        return resolveUnsupportedMediaNoticeTextHeight(textArea, availableWidth);
    }

    /**
     * The row and the button highlight are switched together. Either argument may be null.
     */
    private static void setUnsupportedMediaNoticeVisible(JPanel row, JButton openExternalBtn, boolean visible) {
        if (row != null) {
            row.setVisible(visible);
            updateUnsupportedMediaNoticePreferredHeight(row, visible);
            row.revalidate();
            row.repaint();
        }
        applyUnsupportedMediaExternalHighlight(openExternalBtn, visible);
    }

    private static void updateUnsupportedMediaNoticePreferredHeight(JPanel row, boolean visible) {
        if (row == null || !visible) {
            if (row != null) {
                row.setPreferredSize(new Dimension(0, 0));
            }
            return;
        }
        JTextArea textArea = findUnsupportedMediaNoticeTextArea(row);
        if (textArea == null) {
            // Without a text area the row keeps the 38 px minimum height.
            row.setPreferredSize(new Dimension(0, 38));
            return;
        }
        java.awt.Insets insets = row.getInsets();
        // Before the first layout the row width is 0, so the result is floored at 0, and the text
        // height step widens it further.
        int availableWidth = Math.max(0, row.getWidth() - insets.left - insets.right);
        int textHeight = resolveUnsupportedMediaNoticeTextHeight(textArea, availableWidth);
        // Clamped to 38..58 px. For example, a text height of 20 with row insets of 0 top and 6
        // bottom gives 26, which is raised to 38. A height of 70 plus 6 gives 76, which is capped
        // at 58.
        int targetHeight = Math.max(38, Math.min(58, textHeight + insets.top + insets.bottom));
        Dimension current = row.getPreferredSize();
        // Sets the size only when the height changes, because the resize listener calls back into
        // this method and an unconditional revalidate could keep relaying out the row.
        if (current == null || current.height != targetHeight) {
            row.setPreferredSize(new Dimension(0, targetHeight));
            row.revalidate();
        }
    }

    private static JTextArea findUnsupportedMediaNoticeTextArea(JPanel row) {
        if (row == null) {
            return null;
        }
        for (Component child : row.getComponents()) {
            if (child instanceof JTextArea) {
                return (JTextArea) child;
            }
        }
        return null;
    }

    private static int resolveUnsupportedMediaNoticeTextHeight(JTextArea textArea, int availableWidth) {
        if (textArea == null) {
            // A fallback of 32 px is used when there is no text area.
            return 32;
        }
        // Measures at a width of at least 240, so an unlaid-out row does not wrap the hint one
        // word per line and report a huge height.
        int width = Math.max(240, availableWidth);
        Dimension oldSize = textArea.getSize();
        // The JTextArea computes its wrapped preferred height from its current width. The
        // temporary size makes that width apply, and the old size is restored right after.
        textArea.setSize(new Dimension(width, Short.MAX_VALUE));
        Dimension preferred = textArea.getPreferredSize();
        textArea.setSize(oldSize);
        return preferred == null ? 32 : preferred.height;
    }

    /**
     * The highlight adds an opaque amber fill and a 2 px border. Un-highlighting returns the
     * button to a transparent, borderless look with 2/6 px padding.
     */
    private static void applyUnsupportedMediaExternalHighlight(JButton button, boolean highlighted) {
        if (button == null) {
            return;
        }
        // Records the foreground only once, before the first highlight, so un-highlighting
        // restores the original colour rather than the highlight colour. The gray default applies
        // only if nothing was recorded.
        if (button.getClientProperty("jcef.window.control.foreground") == null) {
            button.putClientProperty("jcef.window.control.foreground", button.getForeground());
        }
        if (highlighted) {
            button.setForeground(new Color(0x8A5200));
            button.setBackground(CHROME_MEDIA_NOTICE_BG);
            button.setOpaque(true);
            button.setContentAreaFilled(true);
            button.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(CHROME_MEDIA_NOTICE, 2, true),
                    new EmptyBorder(0, 4, 0, 4)));
            button.setBorderPainted(true);
            return;
        }
        Object normal = button.getClientProperty("jcef.window.control.foreground");
        button.setForeground(normal instanceof Color color ? color : new Color(0x4B5563));
        button.setBackground(new Color(0, 0, 0, 0));
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorder(new EmptyBorder(2, 6, 2, 6));
        button.setBorderPainted(false);
    }

    /**
     * Test hook that only delegates.
     */
    static String buildUnsupportedMediaDetectionScriptForTest() {
        return buildUnsupportedMediaDetectionScript();
    }

    /**
     * Installs at most once per window, because the first line sets a flag and later runs return
     * early. Each page logs a single console warning that starts with the marker, contains "page="
     * plus the location, and names the first reason found. The marker and the "page=" format must
     * stay in step with the checks in hasUnsupportedMediaNoticeForCurrentPage.
     */
    public static String buildUnsupportedMediaDetectionScript() {
        // An initial scan runs at once, delayed scans run at 1800 ms and 4200 ms, and every DOM
        // mutation triggers another scan plus a delayed one 1800 ms later. Only the delayed phase
        // looks for visible players or videos with no decoded frame, so players get time to load
        // before being flagged.
        return "(function(){\n"
                + "  if(window.__believeMediaNoticeInstalled){return;}\n"
                + "  window.__believeMediaNoticeInstalled=true;\n"
                + "  var marker='[JCEF_MEDIA_NOTICE]';\n"
                + "  function canPlay(){\n"
                + "    try{\n"
                + "      var v=document.createElement('video');\n"
                + "      return {\n"
                + "        avc:v.canPlayType('video/mp4; codecs=\"avc1.42E01E\"'),\n"
                + "        aac:v.canPlayType('audio/mp4; codecs=\"mp4a.40.2\"')\n"
                + "      };\n"
                + "    }catch(e){return {avc:'',aac:''};}\n"
                + "  }\n"
                + "  function unsupported(){var c=canPlay();return c.avc===''||c.aac==='';}\n"
                + "  function page(){try{return String(location.href||'');}catch(e){return '';}}\n"
                + "  function report(reason, extra){\n"
                + "    if(window.__believeMediaNoticeReported){return;}\n"
                + "    window.__believeMediaNoticeReported=true;\n"
                + "    try{console.warn(marker+' '+reason+' page='+page()+' '+(extra||''));}catch(e){/* optional compatibility path; defaults remain unchanged */}\n"
                + "  }\n"
                + "  function mediaSource(el){\n"
                + "    try{\n"
                + "      if(el.currentSrc){return String(el.currentSrc);}\n"
                + "      if(el.src){return String(el.src);}\n"
                + "      var s=el.querySelector&&el.querySelector('source[src]');\n"
                + "      return s&&s.src?String(s.src):'';\n"
                + "      }catch(e){\n"
                + "        if(window.console&&typeof window.console.debug==='function'){window.console.debug(marker+' media_source_probe_failed');}\n"
                + "        return '';\n"
                + "      }\n"
                + "  }\n"
                + "  function visibleVideo(el){\n"
                + "    try{\n"
                + "      if(!el||String(el.tagName||'').toLowerCase()!=='video'){return false;}\n"
                + "      var r=el.getBoundingClientRect();\n"
                + "      return r&&r.width>=120&&r.height>=60;\n"
                + "    }catch(e){return false;}\n"
                + "  }\n"
                + "  function visibleRect(el){\n"
                + "    try{\n"
                + "      if(!el){return false;}\n"
                + "      var r=el.getBoundingClientRect();\n"
                + "      var s=window.getComputedStyle?window.getComputedStyle(el):null;\n"
                + "      return r&&r.width>=120&&r.height>=60\n"
                + "        &&(!s||s.display!=='none'&&s.visibility!=='hidden'&&s.opacity!=='0');\n"
                + "    }catch(e){return false;}\n"
                + "  }\n"
                + "  function playerNodes(){\n"
                + "    try{\n"
                + "      return Array.prototype.slice.call(document.querySelectorAll(\n"
                + "        'video,audio,.video-js,.vjs-tech,.vjs-control-bar,.vjs-error-display,.mejs-container,.plyr,.jwplayer,[class*=\"video\"],[id*=\"video\"]'));\n"
                + "    }catch(e){return [];}\n"
                + "  }\n"
                + "  function pageMediaErrorText(){\n"
                + "    try{\n"
                + "      var t=String((document.body&&document.body.innerText)||'').toLowerCase();\n"
                + "      return t.indexOf('the media could not be loaded')>=0\n"
                + "        || t.indexOf('format is not supported')>=0\n"
                + "        || t.indexOf('media could not be loaded')>=0;\n"
                + "    }catch(e){return false;}\n"
                + "  }\n"
                + "  function hasRenderedVideo(nodes){\n"
                + "    try{\n"
                + "      for(var i=0;i<nodes.length;i++){\n"
                + "        var el=nodes[i];\n"
                + "        if(String(el.tagName||'').toLowerCase()==='video'\n"
                + "          && (el.videoWidth||0)>0&&(el.videoHeight||0)>0){return true;}\n"
                + "      }\n"
                + "    }catch(e){/* optional compatibility path; defaults remain unchanged */}\n"
                + "    return false;\n"
                + "  }\n"
                + "  function visiblePlayerWithoutRenderedVideo(nodes, phase){\n"
                + "    if(phase!=='delayed'||hasRenderedVideo(nodes)){return false;}\n"
                + "    for(var i=0;i<nodes.length;i++){\n"
                + "      if(visibleRect(nodes[i])){return true;}\n"
                + "    }\n"
                + "    return false;\n"
                + "  }\n"
                + "  function mediaState(el){\n"
                + "    try{\n"
                + "      return 'readyState='+el.readyState+' networkState='+el.networkState\n"
                + "        +' paused='+el.paused+' currentTime='+el.currentTime\n"
                + "        +' videoSize='+(el.videoWidth||0)+'x'+(el.videoHeight||0)\n"
                + "        +' src='+mediaSource(el);\n"
                + "    }catch(e){return 'state_error='+(e&&e.message);}\n"
                + "  }\n"
                + "  function unrenderedVideoFrame(el, phase){\n"
                + "    if(phase!=='delayed'||!visibleVideo(el)||!mediaSource(el)){return false;}\n"
                + "    try{\n"
                + "      var noFrame=(el.videoWidth||0)===0||(el.videoHeight||0)===0;\n"
                + "      var attempted=el.readyState>0||el.networkState===2||el.networkState===3||el.currentTime>0||!el.paused;\n"
                + "      return noFrame&&attempted;\n"
                + "    }catch(e){return false;}\n"
                + "  }\n"
                + "  function mediaErrText(code){\n"
                + "    if(code===1)return 'MEDIA_ERR_ABORTED';\n"
                + "    if(code===2)return 'MEDIA_ERR_NETWORK';\n"
                + "    if(code===3)return 'MEDIA_ERR_DECODE';\n"
                + "    if(code===4)return 'MEDIA_ERR_SRC_NOT_SUPPORTED';\n"
                + "    return 'UNKNOWN';\n"
                + "  }\n"
                + "  function bind(el){\n"
                + "    if(!el||el.__believeMediaNoticeBound){return;}\n"
                + "    el.__believeMediaNoticeBound=true;\n"
                + "    el.addEventListener('error',function(){\n"
                + "      var err=el.error||null;var code=err&&err.code?err.code:0;\n"
                + "      if(code===3||code===4){report('unsupported_media_error','code='+code+'('+mediaErrText(code)+') src='+(el.currentSrc||el.src||''));}\n"
                + "    },true);\n"
                + "  }\n"
                + "  function scan(phase){\n"
                + "    var mediaNodes=[];\n"
                + "    try{mediaNodes=Array.prototype.slice.call(document.querySelectorAll('video,audio'));}catch(e){mediaNodes=[];}\n"
                + "    var players=playerNodes();\n"
                + "    for(var i=0;i<mediaNodes.length;i++){bind(mediaNodes[i]);}\n"
                + "    if(pageMediaErrorText()){report('page_media_error_text','phase='+phase);}\n"
                + "    if(mediaNodes.length>0&&unsupported()){report('detected_unsupported_media','count='+mediaNodes.length);}\n"
                + "    for(var j=0;j<mediaNodes.length;j++){\n"
                + "      if(unrenderedVideoFrame(mediaNodes[j],phase)){report('media_unrendered_frame',mediaState(mediaNodes[j]));}\n"
                + "    }\n"
                + "    if(visiblePlayerWithoutRenderedVideo(players,phase)){\n"
                + "      report('visible_player_without_rendered_video','players='+players.length);\n"
                + "    }\n"
                + "  }\n"
                + "  scan('initial');\n"
                + "  setTimeout(function(){scan('delayed');},1800);\n"
                + "  setTimeout(function(){scan('delayed');},4200);\n"
                + "  try{new MutationObserver(function(){scan('mutation');setTimeout(function(){scan('delayed');},1800);}).observe(document.documentElement||document.body,{childList:true,subtree:true});}catch(e){/* optional compatibility path; defaults remain unchanged */}\n"
                + "})();\n";
    }

    /**
     * Unlike shouldKeepUnsupportedMediaNoticeVisible, this ignores whether the notice is already
     * shown.
     */
    static boolean shouldShowUnsupportedMediaNotice(String currentUrl, List<String> recentLogs) {
        return hasUnsupportedMediaNoticeForCurrentPage(currentUrl, recentLogs);
    }

    static boolean shouldKeepUnsupportedMediaNoticeVisibleForTest(
            String currentUrl, List<String> recentLogs, boolean currentlyVisible) {
        return shouldKeepUnsupportedMediaNoticeVisible(currentUrl, recentLogs, currentlyVisible);
    }

    private static boolean shouldKeepUnsupportedMediaNoticeVisible(
            String currentUrl, List<String> recentLogs, boolean currentlyVisible) {
        // Once shown, the notice stays up regardless of the logs. Only the caller passing
        // currentlyVisible=false lets it hide.
        return currentlyVisible || hasUnsupportedMediaNoticeForCurrentPage(currentUrl, recentLogs);
    }

    /**
     * The current URL and the logged page are both normalized with normalizeNoticeUrlForCompare
     * before comparing.
     */
    private static boolean hasUnsupportedMediaNoticeForCurrentPage(String currentUrl, List<String> recentLogs) {
        String current = StringUtils.trimToEmpty(currentUrl);
        // A blank current URL never shows the notice, even when the logs contain notice lines.
        if (StringUtils.isBlank(current)) {
            return false;
        }
        String comparableCurrent = normalizeNoticeUrlForCompare(current);
        // The cache is checked before the logs, so the notice survives after the matching log line
        // has left recentLogs.
        if (hasCachedUnsupportedMediaNotice(comparableCurrent)) {
            return true;
        }
        if (recentLogs == null || recentLogs.isEmpty()) {
            return false;
        }
        // A notice line's page is cached even when it differs from the current page, so returning
        // to that page later still shows the notice.
        for (String line : recentLogs) {
            // Null log entries are treated as empty and skipped.
            String logLine = StringUtils.defaultString(line);
            if (!logLine.contains("[JCEF_MEDIA_NOTICE]")) {
                continue;
            }
            String noticePage = normalizeNoticeUrlForCompare(extractMediaNoticePageUrl(logLine));
            if (StringUtils.isNotBlank(noticePage)) {
                rememberUnsupportedMediaNoticeUrl(noticePage);
            }
            // Also accepts a raw "page=" substring match, covering lines whose extracted page
            // normalizes differently from the current URL.
            if (noticePageMatchesCurrentPage(noticePage, comparableCurrent)
                    || logLine.contains("page=" + comparableCurrent)) {
                rememberUnsupportedMediaNoticeUrl(comparableCurrent);
                return true;
            }
        }
        return false;
    }
}
