/*
 * Shows a borderless rounded window with a centered logo, a name line, a version line and a row of
 * five loading dots. The constructor loads the logo, installs a custom-painted panel and starts a
 * Swing timer. Each 30 ms tick raises `progress` by 0.01 and repaints, so the dots fill over
 * roughly 100 ticks, about 3 seconds, and then the timer stops. The caller shows and closes the
 * window.
 */
package ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/** Tela de abertura com logo, nome do app e animação de carregamento. */
public class SplashScreen extends JWindow {
    /**
     * Runs from 0 to 1. The timer lambda writes it and `paintComponent` reads it, both on the
     * event dispatch thread.
     */
    private float   progress = 0f;
    private Timer   animTimer;
    /**
     * Stays null when no `logo.png` resource is found, when `ImageIO.read` returns null for an
     * unreadable format, or when an exception is swallowed below. Painting then draws the fallback
     * badge.
     */
    private Image   logoImg  = null;

    public SplashScreen() {
        setSize(480, 300);
        setLocationRelativeTo(null);
        // The shape must match the 480×300 size set above, or the window edge would be clipped
        // wrongly. Each corner is rounded with a 20-pixel arc.
        setShape(new RoundRectangle2D.Double(0,0,480,300,20,20));

        // Tenta buscar via ClassLoader (funciona dentro do JAR) e via caminho direto
        try {
            // The context class loader takes a name relative to the classpath root, while
            // `Class.getResource` needs the leading slash for the same root lookup. Trying both
            // covers either loader setup.
            java.net.URL logoUrl = Thread.currentThread()
                .getContextClassLoader().getResource("logo.png");
            if (logoUrl == null)
                logoUrl = SplashScreen.class.getResource("/logo.png");
            if (logoUrl != null)
                logoImg = javax.imageio.ImageIO.read(logoUrl);
        } catch (Exception ignored) {}

        JPanel panel = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,    RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,        RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,    RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                // Fundo escuro (#111110)
                g2.setColor(new Color(0x11,0x11,0x10));
                g2.fillRect(0,0,getWidth(),getHeight());

                int cx = getWidth()/2;
                // Shifting the centre up by 20 keeps the whole block inside the window. At height
                // 300, `cy` is 130, so the logo spans 80–180, the name baseline is 210, the
                // version baseline is 230 and the dots span 248–256.
                int cy = getHeight()/2 - 20;
                int logoSize = 100;

                if (logoImg != null) {
                    // The image is always drawn at 100×100 whatever its source size. The bilinear
                    // hint smooths that scaling.
                    g2.drawImage(logoImg, cx-logoSize/2, cy-logoSize/2,
                        logoSize, logoSize, null);
                } else {
                    // Fallback programático quando não há logo.png
                    GradientPaint gp = new GradientPaint(
                        cx-logoSize/2, cy-logoSize/2, new Color(0xf5,0xb9,0x5f),
                        cx+logoSize/2, cy+logoSize/2, new Color(0xfa,0xa9,0x58));
                    g2.setPaint(gp);
                    g2.fillRoundRect(cx-logoSize/2, cy-logoSize/2,
                        logoSize, logoSize, 18, 18);
                    g2.setColor(Color.WHITE);
                    g2.setFont(new Font("Monospaced",Font.BOLD,32));
                    FontMetrics fm = g2.getFontMetrics();
                    // A baseline at `cy + (ascent - descent) / 2` puts the middle of the glyph box
                    // on `cy`, so the text sits vertically centered in the badge.
                    g2.drawString("VJ", cx-fm.stringWidth("VJ")/2,
                        cy + (fm.getAscent()-fm.getDescent())/2);
                }

                // Nome do app — cor clara
                g2.setColor(new Color(0xff,0xfc,0xf8));
                g2.setFont(new Font("Arial",Font.BOLD,22));
                FontMetrics fm = g2.getFontMetrics();
                String appName = "VisualJava";
                // Metrics must be read after `setFont`, because the width used for centering
                // depends on the current font.
                g2.drawString(appName, cx-fm.stringWidth(appName)/2, cy+logoSize/2+30);

                // Versão — cor muted
                g2.setColor(new Color(0x6f,0x6e,0x6c));
                g2.setFont(new Font("Monospaced",Font.PLAIN,11));
                fm = g2.getFontMetrics();
                String ver = "Example Studio v1.10";
                g2.drawString(ver, cx-fm.stringWidth(ver)/2, cy+logoSize/2+50);

                // Dots de loading — o dot atual acende conforme o progresso parcial
                int dots=5, ds=8, gap=14;
                // With 5 dots of size 8 spaced 14 apart, `totalW` is 40 + 4×6 = 64. At width 480,
                // `startX` is 240 − 32 = 208.
                int totalW = dots*ds + (dots-1)*(gap-ds);
                int startX = cx-totalW/2;
                int dy = cy+logoSize/2+68;
                // With `progress` at 0.45, 0.45×5 gives about 2.25. Dots 0 and 1 are then solid,
                // dot 2 is partial with `frac` of about 0.25, and dots 3 and 4 are dim. At a
                // progress of 1, `active` is 5, so all five are solid and none is partial.
                int active = (int)(progress*dots);
                float frac = progress*dots - active;
                for (int i=0;i<dots;i++) {
                    int dx2 = startX + i*gap;
                    if      (i < active) g2.setColor(new Color(0xfa,0xa9,0x58));
                    else if (i == active){int a=(int)Math.min(255,frac*255); g2.setColor(new Color(0xfa,0xa9,0x58,Math.max(60,a)));}
                    else                 g2.setColor(new Color(0x33,0x32,0x31));
                    g2.fillOval(dx2,dy,ds,ds);
                }
            }
        };
        panel.setBackground(new Color(0x11,0x11,0x10));
        setContentPane(panel);
        // `Math.min` makes the final tick land exactly on 1, so the `>=` check stops the timer.
        // The lambda reads the `animTimer` field when it runs, which is after the assignment.
        animTimer = new Timer(30, e -> {
            progress = Math.min(1f, progress + 0.01f);
            panel.repaint();
            if (progress >= 1f) animTimer.stop();
        });
        animTimer.start();
    }
}
