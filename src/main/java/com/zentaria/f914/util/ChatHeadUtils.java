/*
 * Resolves avatar images for chats. A single contact's avatar comes from the session image cache.
 * A group avatar is either a fixed drawn fallback or a composite of up to four member heads.
 * getChatHead gathers head URLs from the member table or from a comma-separated image string,
 * checks the disk cache, and calls createGroupAvatarImage when nothing is cached.
 * loadChatHeadAsync runs the same lookup on a small background pool and hands the result to the
 * JavaFX thread. getGroupHead builds the comma-separated head string in the form getChatHead
 * splits, and both fallback images are built lazily and kept in static fields.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MUCItemMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatHeadUtils {
    /**
     * Marker value for strImg. getChatHead returns the removed-group image when strImg equals it,
     * or when its comma-separated list holds only this marker and blanks.
     */
    public static final String REMOVED_GROUP_IMAGE = "__REMOVED_GROUP__";
    private static final AvatarDiskCacheManager AVATAR_DISK_CACHE = AvatarDiskCacheManager.getInstance();
    /**
     * Built on the first call to getRemovedGroupAvatarImage and returned as the same instance
     * afterwards.
     */
    private static Image removedGroupAvatarImage;
    private static Image defaultGroupAvatarImage;
    /**
     * Four daemon workers serve loadChatHeadAsync, so at most four lookups run at once and pending
     * loads don't keep the JVM alive.
     */
    private static final ExecutorService AVATAR_LOAD_EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "avatar-async-load");
        t.setDaemon(true);
        return t;
    });
	
    /**
     * Composes a 200x200 image from at most four entries, taken in key order. Each image is scaled
     * to fit its slot with its aspect ratio kept, clipped to a rounded rectangle and centred. Null
     * or empty input, or no image that could be drawn, yields the cached default group avatar.
     */
    public static Image createGroupAvatarImage(Map<String, String> headUrlMap) {
    	AtomicReference<Image> result = new AtomicReference<>();
        final int SIZE = 200;
        final double GAP_RATIO = 0.02; 
        final double CORNER_RATIO = 0.25;

        if (headUrlMap != null && !headUrlMap.isEmpty()) {
            // count fixes the layout even if some entries fail to load later. A skipped entry
            // leaves its slot empty rather than shifting the others.
            int count = Math.min(headUrlMap.size(), 4);
            List<Map.Entry<String, String>> entries = headUrlMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .limit(4)
                    .collect(Collectors.toList());

            BufferedImage combined = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = combined.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // With SIZE 200, half is 100, quarter is about 90.9 and gap is 4.
            double half = SIZE / 2.0;
            double quarter = SIZE / 2.2;
            double gap = SIZE * GAP_RATIO;

            int drawn = 0;
            for (int i = 0; i < count; i++) {
                String jid = entries.get(i).getKey();
                String url = entries.get(i).getValue();
                // A blank URL falls back to the session's default head icon before the cache
                // lookup.
                if (StringUtils.isBlank(url)) url = BelieveManager.getSessionManager().getDefaultHeadICon();

                Image fxImg = BelieveManager.getSessionManager().getCacheImageIcon(jid, url);
                if (fxImg == null) continue;

                BufferedImage img = SwingFXUtils.fromFXImage(fxImg, null);
                if (img == null) continue;

                // 槽位位置和大小
                double slotX = 0, slotY = 0, slotW = half, slotH = half;
                // Worked slots at SIZE 200: one image gets 192x192 at (4,4). Two get 94x192
                // columns at x 4 and 104. Four get 94x94 cells at x and y of 4 or 104. With three,
                // the first spans the top at x about 45.5 with width about 105.1, and the other
                // two sit at y 102.
                if (count == 1) {
					slotX = slotY = gap;
					slotW = slotH = SIZE - 2 * gap;
				} else if (count == 2) {
					slotW = half - 1.5 * gap;
					slotH = SIZE - 2 * gap;
					slotX = i * half + gap;
					slotY = gap;
				} else if (count == 3) {
					slotW = half - 1.5 * gap;
					slotH = half - 1.5 * gap;
					if (i == 0) {
						slotX = quarter / 2;
						slotY = gap;
						slotW = SIZE - quarter - gap;
					} else {
						slotX = (i - 1) * half + gap;
						slotY = half + gap / 2;
					}
				} else if (count == 4) {
					slotW = half - 1.5 * gap;
					slotH = half - 1.5 * gap;
					slotX = (i % 2) * half + gap;
					slotY = (i / 2) * half + gap;
				}

                // 等比缩放
                double imgW = img.getWidth();
                double imgH = img.getHeight();
                // Fit inside the slot: a 400x300 source in a 94x94 slot gets scale min(0.235,
                // 0.313) = 0.235, drawing 94x70.5 at dy = slotY + 11.75.
                double scale = Math.min(slotW / imgW, slotH / imgH);
                double drawW = imgW * scale;
                double drawH = imgH * scale;
                double dx = slotX + (slotW - drawW) / 2;
                double dy = slotY + (slotH - drawH) / 2;

                // 圆角剪裁
                BufferedImage rounded = new BufferedImage((int) drawW, (int) drawH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D rg = rounded.createGraphics();
                rg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Corner arcs are a quarter of each scaled side, so rounding stays proportional
                // whatever the slot size.
                double arcW = drawW * CORNER_RATIO;
                double arcH = drawH * CORNER_RATIO;
                RoundRectangle2D roundRect = new RoundRectangle2D.Double(0, 0, drawW, drawH, arcW, arcH);
                rg.setClip(roundRect);
                rg.drawImage(img, 0, 0, (int) drawW, (int) drawH, null);
                rg.dispose();

                g.drawImage(rounded, (int) dx, (int) dy, null);
                drawn++;
            }

            g.dispose();
            // drawn counts only images actually painted. If every lookup returned null, the blank
            // canvas is discarded in favour of the default.
            if (drawn == 0) {
                return getDefaultGroupAvatarImage();
            }
            result.set(SwingFXUtils.toFXImage(combined, null));
            return result.get();
        } else {
			// 默认群组头像图
        	return getDefaultGroupAvatarImage();
        }
    }


    /**
     * Draws a fixed 128x128 image in three colours once and caches it as the removed-group avatar.
     */
    public static Image getRemovedGroupAvatarImage() {
        if (removedGroupAvatarImage != null) {
            return removedGroupAvatarImage;
        }

        int size = 128;
        BufferedImage combined = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = combined.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        g.setColor(new Color(0x84, 0xB3, 0x48));
        g.fillOval(22, 24, 78, 78);
        Polygon tail = new Polygon();
        tail.addPoint(78, 82);
        tail.addPoint(103, 110);
        tail.addPoint(88, 98);
        g.fillPolygon(tail);

        g.setColor(new Color(0x61, 0x86, 0x2D));
        g.fillOval(42, 56, 10, 10);
        g.fillOval(58, 56, 10, 10);
        g.fillOval(74, 56, 10, 10);
        g.fillPolygon(new Polygon(new int[]{76, 96, 83}, new int[]{84, 103, 96}, 3));

        g.setStroke(new BasicStroke(14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(0xE1, 0x55, 0x2E));
        g.drawOval(14, 14, 100, 100);
        g.drawLine(28, 100, 100, 28);

        g.dispose();
        removedGroupAvatarImage = SwingFXUtils.toFXImage(combined, null);
        return removedGroupAvatarImage;
    }

    /**
     * Same lazy pattern as above for the default group avatar. getChatHead compares results
     * against this instance by reference, which depends on it being cached.
     */
    public static Image getDefaultGroupAvatarImage() {
        if (defaultGroupAvatarImage != null) {
            return defaultGroupAvatarImage;
        }

        int size = 128;
        BufferedImage combined = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = combined.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        g.setColor(new Color(0x84, 0xB3, 0x48));
        g.fillRoundRect(18, 20, 92, 78, 30, 30);
        Polygon tail = new Polygon();
        tail.addPoint(74, 82);
        tail.addPoint(98, 108);
        tail.addPoint(82, 96);
        g.fillPolygon(tail);

        g.setColor(new Color(0x61, 0x86, 0x2D));
        g.fillOval(38, 50, 12, 12);
        g.fillOval(58, 50, 12, 12);
        g.fillOval(78, 50, 12, 12);

        g.dispose();
        defaultGroupAvatarImage = SwingFXUtils.toFXImage(combined, null);
        return defaultGroupAvatarImage;
    }

	/**
     * 获取聊天头像，群组时由前四名成员头像合成
     */
    public static Image getChatHead(boolean isGroup, String roomJid, String strImg) {
        // Any exception in the lookup is logged and becomes a null result, which loadChatHeadAsync
        // treats as nothing to deliver.
        try {
        	if (REMOVED_GROUP_IMAGE.equals(strImg)) {
        		return getRemovedGroupAvatarImage();
        	}

        	Map<String, String> headUrlMap = new HashMap<>();

            if (isGroup) {
            	AvatarThreadProbe.warnIfOnFxThread("ChatHeadUtils.getChatHead(group-pre-dao)");
				// Members stored in the table take precedence. The strImg list is used only when
				// the room has none.
				List<MUCItemMember> lstMucMem = MUCItemMemberDAO.findFourByRoomJid(roomJid);
                if (lstMucMem == null || lstMucMem.size() <= 0) {
					if (StringUtils.isBlank(strImg)) {
                		return getDefaultGroupAvatarImage();
					}
					// Example: strImg " a.png , ,__REMOVED_GROUP__" gives headUrlMap {roomJid +
					// "1": "a.png"}. Blanks and markers don't advance i, so the keys stay
					// consecutive.
					String[] groupImgUrl = strImg.split(",");
					boolean hasNonRemovedMarker = false;
					boolean hasRemovedMarker = false;
					int i = 0;
					for (String imgUrl : groupImgUrl) {
						String normalizedImgUrl = StringUtils.trimToEmpty(imgUrl);
						if (StringUtils.isBlank(normalizedImgUrl)) {
							continue;
						}
						if (REMOVED_GROUP_IMAGE.equals(normalizedImgUrl)) {
							hasRemovedMarker = true;
							continue;
						}
						hasNonRemovedMarker = true;
						i++;
						headUrlMap.put(roomJid + i, normalizedImgUrl);
					}
					if (hasRemovedMarker && !hasNonRemovedMarker) {
						return getRemovedGroupAvatarImage();
					}
				} else {
                	String baseUrl = BelieveManager.getSessionManager().getBaseHeadUrl();
					String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
					ContactItem myContactItem = ContactsUtils.getMyContactItem();
					boolean hasRealHead = false;
                    for (MUCItemMember member : lstMucMem) {
                    	String head = member.getHead();
						// The current user's own entry prefers the locally known avatar path over
						// the stored member head.
						if (StringUtils.isNotBlank(selfJid)
								&& selfJid.equalsIgnoreCase(member.getJid())
								&& myContactItem != null
								&& StringUtils.isNotBlank(myContactItem.getAvatarPath())) {
							head = myContactItem.getAvatarPath();
						}
						if (StringUtils.isBlank(head)) {
							head = BelieveManager.getSessionManager().getDefaultHeadICon();
						} else {
							hasRealHead = true;
						}
                        // Relative heads get the base URL prefixed; for example, base B and head
                        // img/1.png give B + img/1.png. The default icon passes through the same
                        // step.
                        if (!head.startsWith("http")) {// 相对路径时拼接基础地址
                            head = baseUrl + head;
                        }
                        headUrlMap.put(member.getJid(), head);
					}
					// When no member has a head of their own, the composite would hold only
					// default icons, so the plain default group image is returned instead.
					if (!hasRealHead) {
						return getDefaultGroupAvatarImage();
					}
                }
                // 合成头像，优先读取磁盘缓存
                if (headUrlMap.isEmpty()) {
                	return getDefaultGroupAvatarImage();
                }
                // The disk cache is checked under a key built from roomJid and the URL map before
                // any composing.
                String compositeKey = AVATAR_DISK_CACHE.buildCompositeGroupKey(roomJid, headUrlMap);
                Image cachedComposite = AVATAR_DISK_CACHE.loadCompositeGroupAvatar(roomJid, compositeKey);
                if (cachedComposite != null) {
                	return cachedComposite;
                }
                Image composed = createGroupAvatarImage(headUrlMap);
                // The reference comparison with the cached default keeps the fallback from being
                // written to the disk cache as if it were a composite.
                if (composed != null && composed != getDefaultGroupAvatarImage()) {
                	AVATAR_DISK_CACHE.saveCompositeGroupAvatar(roomJid, compositeKey, composed);
                }
                return composed;
            } else {
            	// Single chats go to the session image cache, keyed by the JID and the image
            	// string.
            	return BelieveManager.getSessionManager().getCacheImageIcon(roomJid, strImg);
            }
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
        return null;
    }

    /**
     * Runs getChatHead on the background pool and passes a non-null result to onReady on the
     * JavaFX application thread. A null callback submits nothing, and a null result means onReady
     * is never called.
     */
    public static void loadChatHeadAsync(boolean isGroup, String roomJid, String strImg, Consumer<Image> onReady) {
        if (onReady == null) {
            return;
        }
        AVATAR_LOAD_EXECUTOR.submit(() -> {
            Image resolved = null;
            try {
                resolved = getChatHead(isGroup, roomJid, strImg);
            } catch (Exception ex) {
                LogSanitizer.logException(ex);
            }
            if (resolved == null) {
                return;
            }
            final Image ready = resolved;
            if (Platform.isFxApplicationThread()) {
                onReady.accept(ready);
            } else {
                Platform.runLater(() -> onReady.accept(ready));
            }
        });
    }

    /**
     * 获取群组头像，groupHead
     */
    public static String getGroupHead(String roomId) throws SQLException, XmppStringprepException {
        // Joins the head URLs of at most the first four members with commas. Blank heads become
        // the default icon, heads without "http" anywhere get the base URL prefixed, and the
        // trailing comma is cut. Heads a.png and blank give base+a.png,base+icon. The result is
        // empty when no member had a head of their own.
        List<MUCItemMember> lstMucItemMember = MUCItemMemberDAO.findByRoomJid(roomId);

        int i = 0;
        StringBuilder groupHead = new StringBuilder();
		boolean hasRealHead = false;
        for (MUCItemMember mucItemMember : lstMucItemMember) {
        	String head = mucItemMember.getHead();

			if (head != null && !head.trim().isEmpty()) {
				hasRealHead = true;
			} else {
				head = BelieveManager.getSessionManager().getDefaultHeadICon();
			}
        	if (head != null && !head.contains("http")) {
        		head = BelieveManager.getSessionManager().getBaseHeadUrl() + head;
            }
        	if (head != null) {
        		groupHead.append(head.trim()).append(",");
        	}
        	
			i++;

			// i counts every member processed, including any whose head stayed null, so at most
			// four are examined.
			if (i >= 4) {
				break;
			}
		}
        
        if (groupHead.length() > 0) {
			groupHead.setLength(groupHead.length() - 1);
		}

		if (!hasRealHead) {
			return "";
		}

		return groupHead.toString();
    }

}
