package com.zentaria.f914.util;
import com.zentaria.f914.manager.BelieveManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.stage.Window;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    private static final Color CHROME_TEXT = new Color(2040616);
    private static final Color CHROME_MUTED_TEXT = new Color(5595246);
    private static final Color CHROME_TAB_BG = new Color(2105636);
    private static final Font CHROME_FONT = new Font("SansSerif", Font.PLAIN, 13);

    public static final class RuntimeInstallProgress {
        private final File installDir;
        private final String phase;
        private final double percent;
        private final boolean terminal;

        private RuntimeInstallProgress(File installDir, String phase, double percent, boolean terminal) {
            this.installDir = installDir;
            // A blank phase becomes "UNKNOWN", so getPhase never returns null.
            this.phase = StringUtils.defaultIfBlank(phase, "UNKNOWN");
            this.percent = percent;
            this.terminal = terminal;
        }

        public File getInstallDir() {
            return installDir;
        }

        public String getPhase() {
            return phase;
        }

        /**
         * 进度百分比：若小于 0 表示比例未知。
         */
        public double getPercent() {
            return percent;
        }

        public boolean isTerminal() {
            return terminal;
        }
    }

    /** 仿 Chrome 风格的页签外观：深色页签栏、圆角页签、无内容边框。 */
    private static final class ChromeTabbedPaneUi extends BasicTabbedPaneUI {
        @Override
        protected void installDefaults() {
            super.installDefaults();
            tabInsets = new java.awt.Insets(8, 10, 8, 10);
            selectedTabPadInsets = new java.awt.Insets(0, 0, 0, 0);
            tabAreaInsets = new java.awt.Insets(10, 10, 8, 10);
            contentBorderInsets = new java.awt.Insets(0, 0, 0, 0);
        }

        @Override
        protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(CHROME_TAB_BG);
            // The strip background is filled on a disposable copy before the tabs are painted, so
            // the tabs land on top and the colour does not leak into super.
            g2.fillRect(0, 0, tabPane.getWidth(), calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight));
            g2.dispose();
            super.paintTabArea(g, tabPlacement, selectedIndex);
        }

        @Override
        protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
                boolean isSelected) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(isSelected ? new Color(15987958) : new Color(3882821));
            g2.fillRoundRect(x + 1, y + 2, w - 2, h - 2, 14, 14);
            g2.dispose();
        }

        @Override
        protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex,
                String title, Rectangle textRect, boolean isSelected) {
            g.setFont(CHROME_FONT.deriveFont(Font.BOLD, 13.0F));
            g.setColor(isSelected ? CHROME_TEXT : new Color(14278371));
            g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
        }

        @Override
        protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
            // 不绘制内容边框
        }

        @Override
        protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
            // Tabs are at least 34 px tall. For example, a base height of 26 gives max(34, 30) =
            // 34.
            return Math.max(34, super.calculateTabHeight(tabPlacement, tabIndex, fontHeight) + 4);
        }
    }

    /** 页签头：标题标签 + 关闭按钮。 */
    private static final class TabHeaderPanel extends JPanel {
        private final JLabel label;
        private final JButton closeButton;

        private TabHeaderPanel(String tabTitle, Component tabRoot, String tooltipUrl) {
            super(new FlowLayout(FlowLayout.LEFT, 8, 0));
            setOpaque(false);
            setBorder(new EmptyBorder(6, 6, 6, 2));
            setPreferredSize(new Dimension(176, 26));
            // A blank title shows as "Tab". Longer titles are cut to 22 characters, the ellipsis
            // included.
            label = new JLabel(StringUtils.abbreviate(StringUtils.defaultIfBlank(tabTitle, "Tab"), 22));
            label.setFont(CHROME_FONT.deriveFont(Font.BOLD, 12.0F));
            // When no URL is given, the tooltip falls back to the raw title.
            label.setToolTipText(StringUtils.defaultIfBlank(tooltipUrl, tabTitle));
            closeButton = new JButton("x");
            // Not focusable, so clicking close does not pull focus from the tab content.
            closeButton.setFocusable(false);
            closeButton.setBorder(new EmptyBorder(1, 5, 1, 5));
            closeButton.setFont(CHROME_FONT.deriveFont(Font.BOLD, 11.0F));
            closeButton.setContentAreaFilled(false);
            closeButton.setForeground(CHROME_MUTED_TEXT);
            closeButton.addActionListener(e -> closeTab(tabRoot));
            closeButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    closeButton.setForeground(new Color(11805464));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    closeButton.setForeground(CHROME_MUTED_TEXT);
                }
            });
            add(label);
            add(closeButton);
            setSelected(false);
        }

        private void setSelected(boolean selected) {
            label.setForeground(selected ? CHROME_TEXT : new Color(14278371));
            closeButton.setForeground(selected ? CHROME_MUTED_TEXT : new Color(14278371));
        }
    }

    private static final class RuntimeInstallProgressDialog {
        private static final AtomicBoolean ACTIVE = new AtomicBoolean(false);
        private static volatile LoadingDialog dialog;

        static void bind(Supplier<Window> ownerSupplier) {
            // Progress callbacks are moved onto the JavaFX thread, so handle and the dialog fields
            // are only touched there.
            setRuntimeInstallProgressListener(p -> Platform.runLater(() -> handle(ownerSupplier, p)));
        }

        private static void handle(Supplier<Window> ownerSupplier, RuntimeInstallProgress p) {
            if (p == null) return;
            if (p.isTerminal()) {
                closeDialog(p.getPhase());
                return;
            }
            // Once a dialog has been opened, every later non-terminal event updates it. Before
            // that, only events with a known percent or a recognised phase open one, so a phase of
            // "UNKNOWN" with a negative percent stays silent.
            if (!ACTIVE.get() && !shouldShow(p)) return;
            ensureDialog(ownerSupplier);
            LoadingDialog d = dialog;
            // ensureDialog may return without creating anything when no owner window is found, so
            // the field is read again here.
            if (d == null) return;
            d.setMessage(i18n("jcef.runtime.update.loading", "Updating browser component..."));
            d.setDetailMessage(resolveRuntimeProgressDetail(p));
            // A negative percent means the ratio is unknown. The previous progress value is then
            // kept rather than overwritten.
            if (p.getPercent() >= 0) d.setProgress(p.getPercent());
        }

        private static boolean shouldShow(RuntimeInstallProgress p) {
            // Locale.ROOT keeps the keyword match independent of the default locale. Under a
            // Turkish locale, "INSTALL" would lowercase to a dotless i and never match.
            String phase = StringUtils.defaultString(p.getPhase()).toLowerCase(Locale.ROOT);
            return p.getPercent() >= 0
                    || phase.contains("download")
                    || phase.contains("extract")
                    || phase.contains("install")
                    || phase.contains("update");
        }

        private static void ensureDialog(Supplier<Window> ownerSupplier) {
            // An existing dialog is reused only while it is showing. One closed by other means is
            // replaced.
            if (dialog != null && dialog.isShow()) return;
            Window owner = null;
            try {
                // A failing or absent owner supplier falls back to the first showing window.
                owner = ownerSupplier == null ? null : ownerSupplier.get();
            } catch (Exception ignore) {}
            if (owner == null) {
                owner = Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null);
            }
            if (owner == null) {
                logger.info("[JCEF][INSTALL_UI] action=skip_show reason=no_owner_window");
                return;
            }
            // Only a style mode of "dark" (any case) selects the dark theme. Everything else,
            // including null, is light.
            LoadingDialog.Theme theme = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
                    ? LoadingDialog.Theme.DARK
                    : LoadingDialog.Theme.LIGHT;
            dialog = new LoadingDialog(
                    owner,
                    theme,
                    i18n("jcef.runtime.update.loading", "Updating browser component..."),
                    72.0,
                    false);
            ACTIVE.set(true);
            dialog.show();
            logger.info("[JCEF][INSTALL_UI] action=show");
        }

        private static void closeDialog(String phase) {
            LoadingDialog d = dialog;
            // The field is cleared and ACTIVE reset before closing, so the next progress event
            // starts a fresh dialog. A terminal event with no dialog only resets ACTIVE.
            dialog = null;
            ACTIVE.set(false);
            if (d != null) {
                d.close();
                logger.info("[JCEF][INSTALL_UI] action=close phase={}", StringUtils.defaultString(phase));
            }
        }

        private static String resolveRuntimeProgressDetail(RuntimeInstallProgress p) {
            // Checks run in this order, so a phase naming several steps gets the first match. Any
            // other phase reads as preparing.
            String phase = StringUtils.defaultString(p.getPhase()).toLowerCase(Locale.ROOT);
            if (phase.contains("download")) {
                return i18n("jcef.runtime.update.downloading", "Downloading runtime library...");
            }
            if (phase.contains("extract")) {
                return i18n("jcef.runtime.update.extracting", "Extracting runtime library...");
            }
            if (phase.contains("install") || phase.contains("update")) {
                return i18n("jcef.runtime.update.installing", "Installing runtime library...");
            }
            return i18n("jcef.runtime.update.preparing", "Preparing runtime library...");
        }
    }

}
