/*
 * Holds the two avatar edge lengths and a PNG, built once at class load, that is shown for users
 * without an avatar.
 */
package com.valdador.pwfl.administration.user;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;


/**
 * Sizes of avatars, and the image of a user without one: a grey figure on white.
 */
public final class UserAvatarProperties {

    public static final int SIZE = 200;
    public static final int MINI_SIZE = 40;
    public static final byte[] DEFAULT_AVATAR = defaultAvatar();

    private UserAvatarProperties() {
    }

    private static byte[] defaultAvatar() {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, SIZE, SIZE);
        graphics.setColor(Color.LIGHT_GRAY);
        // With SIZE 200, integer division gives a 66 by 66 head at (66, 33) and a body oval at
        // (33, 100), 133 by 200, whose lower half falls off the canvas.
        graphics.fillOval(SIZE / 3, SIZE / 6, SIZE / 3, SIZE / 3);
        graphics.fillOval(SIZE / 6, SIZE / 2, 2 * SIZE / 3, SIZE);
        graphics.dispose();
        return UserAvatarService.png(image);
    }
}
