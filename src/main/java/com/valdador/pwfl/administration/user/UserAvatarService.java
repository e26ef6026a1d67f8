/*
 * Stores user avatars in the current Hibernate session: saveUserAvatar decodes an upload, cuts the
 * requested rectangle, scales it to 200 and 40 pixel squares and keeps both as PNG. Reads fall
 * back to empty, or to the blue default colour, when no row exists. Rows are created only on save
 * or colour change; resetAvatar empties the images but keeps the row and its colour.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Users' avatars: a square cut from an uploaded image, kept as PNG in two sizes.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class UserAvatarService {

    private static final DivanteColor DEFAULT_COLOR = DivanteColor.BLUE;

    private final SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public Optional<byte[]> getUserAvatarImage(String userName, boolean miniAvatar) {
        // Optional.map yields empty when the chosen image is null, so a reset avatar reads as
        // missing too.
        return avatar(userName).map(avatar -> miniAvatar ? avatar.getMiniImage() : avatar.getImage());
    }

    @Transactional(readOnly = true)
    public boolean hasAvatar(String userName) {
        return avatar(userName).map(avatar -> avatar.getImage() != null).orElse(false);
    }

    /**
     * Cuts the area from the image and keeps it as the user's avatar; empty when the data is no
     * image or the area is not inside it.
     */
    public Optional<byte[]> saveUserAvatar(String userName, byte[] imageData, Rectangle area) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
        // ImageIO.read returns null for data that no installed reader recognises; the area must be
        // non-empty and lie wholly inside the image, e.g. a 100 by 100 area at x 250 on a 300
        // pixel wide image ends at 350 and is refused.
        if (image == null || area.isEmpty() || !new Rectangle(image.getWidth(), image.getHeight()).contains(area)) {
            return Optional.empty();
        }
        BufferedImage cut = image.getSubimage(area.x, area.y, area.width, area.height);
        UserAvatar avatar = avatarOrNew(userName);
        // Both sizes come from the same cut; a non-square area is stretched, so 300 by 150 becomes
        // 200 by 200.
        avatar.setImage(png(scaled(cut, UserAvatarProperties.SIZE)));
        avatar.setMiniImage(png(scaled(cut, UserAvatarProperties.MINI_SIZE)));
        sessionFactory.getCurrentSession().persist(avatar);
        return Optional.of(avatar.getImage());
    }

    /**
     * No persist is needed: the loaded avatar is managed, so the cleared images are written when
     * the transaction commits; a user without a row is left without one.
     */
    public void resetAvatar(String userName) {
        avatar(userName).ifPresent(avatar -> {
            avatar.setImage(null);
            avatar.setMiniImage(null);
        });
    }

    public void changeBackgroundColor(String userName, DivanteColor color) {
        UserAvatar avatar = avatarOrNew(userName);
        avatar.setBackgroundColor(color);
        sessionFactory.getCurrentSession().persist(avatar);
    }

    @Transactional(readOnly = true)
    public DivanteColor getUserBackgroundColor(String userName) {
        return avatar(userName).map(UserAvatar::getBackgroundColor).orElse(DEFAULT_COLOR);
    }

    private Optional<UserAvatar> avatar(String userName) {
        return Optional.ofNullable(sessionFactory.getCurrentSession().get(UserAvatar.class, userName));
    }

    private UserAvatar avatarOrNew(String userName) {
        return avatar(userName).orElseGet(() -> {
            UserAvatar avatar = new UserAvatar();
            avatar.setUserName(userName);
            avatar.setBackgroundColor(DEFAULT_COLOR);
            return avatar;
        });
    }

    private static BufferedImage scaled(BufferedImage image, int size) {
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        scaled.createGraphics().drawImage(image.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
        return scaled;
    }

    /**
     * Package-private so UserAvatarProperties can encode its default image; the IOException is
     * rethrown unchecked rather than declared.
     */
    static byte[] png(BufferedImage image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }
}
