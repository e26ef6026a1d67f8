/*
 * Web controller for user avatar images and avatar background colours, delegating storage to
 * UserAvatarService. Reads of the image, colour or info take a username parameter. Upload, delete
 * and colour change always act on the user taken from UserContext. The upload runs its checks in a
 * fixed order (size, MIME type by file name, non-empty file) and then saves a cropped image. A
 * successful upload returns the saved image bytes, and every rejection returns a translated
 * message with a 400 or 500 status.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.UserAvatarProperties;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.core.context.ContextNotActiveException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.dto.administration.user.UserAvatarInfoDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("users/avatar")
public class UserAvatarController {

    private static final Logger log = LoggerFactory.getLogger(UserAvatarController.class);

    /**
     * The fields are field-injected, unlike the constructor-injected controllers in this package.
     */
    @Autowired
    private UserAvatarService userAvatarService;
    @Autowired
    private UserInfoCache userInfoCache;
    @Autowired
    private MessageHelperBean messageHelper;

    @RequestMapping
    @ResponseBody
    public byte[] getAvatar(@RequestParam("userName") String userName,
                            @RequestParam("miniAvatar") boolean miniAvatar,
                            @RequestParam(required = false) Integer maxAge,
                            HttpServletResponse response) {
        // The Cache-Control header is set only when the client passes maxAge, e.g. maxAge=3600
        // sends "max-age=3600". Otherwise no caching header is added here.
        if (maxAge != null) {
            response.setHeader("Cache-Control", "max-age=" + maxAge);
        }
        Optional<byte[]> avatar = userAvatarService.getUserAvatarImage(userName, miniAvatar);
        // A user without a stored image still gets image bytes, the shared default avatar, so the
        // request never fails for lack of one.
        return avatar.orElseGet(() -> UserAvatarProperties.DEFAULT_AVATAR);
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> handleAvatarUpload(@RequestParam("file") MultipartFile file, @RequestParam("x") Integer x,
                                                @RequestParam("y") Integer y, @RequestParam("w") Integer width,
                                                @RequestParam("h") Integer height) {
        // uploads are limited to 5 MB
        if (file.getSize() > 5242880L) {
            // The limit 5242880 equals 5 × 1024 × 1024 bytes, and the message appends ": 5" to
            // match it.
            return new ResponseEntity<String>(messageHelper.getMessage("Maksymalny_rozmiar_pliku_MB")
                    + ": 5", HttpStatus.BAD_REQUEST);
        }
        // The type is guessed from the original file name's extension, not from the bytes, so
        // "photo.png" passes as image/png whatever it contains.
        String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(file.getOriginalFilename());
        if (!mimeType.startsWith("image/")) {
            return new ResponseEntity<String>(messageHelper.getMessage("Nieoprawny_typ_pliku"), HttpStatus.BAD_REQUEST);
        }
        // An empty file is only detected after the size and type checks, so it reaches the "no
        // file chosen" response at the end.
        if (!file.isEmpty()) {
            // The crop rectangle starts at (x, y) and spans width by height, e.g. x=10, y=20,
            // w=100, h=80 covers x 10 to 110 and y 20 to 100. Unboxing throws NullPointerException
            // if any of these values is null.
            Rectangle rect = new Rectangle(new Point(x, y));
            rect.width = width;
            rect.height = height;
            try {
                // The avatar is always saved for the current user, since no username is taken from
                // the request.
                Optional<byte[]> avatar = userAvatarService.saveUserAvatar(
                        UserContext.current().getUser().getUserName(), file.getBytes(), rect);
                // An empty Optional from the service is not treated as an error here; it falls
                // through to the same 400 "no file chosen" response as an empty file.
                if (avatar.isPresent()) {
                    return new ResponseEntity<byte[]>(avatar.get(), HttpStatus.OK);
                }
            } catch (ContextNotActiveException | IOException e) {
                // Only the message is logged, without the stack trace, and the client gets a
                // translated save-error message with status 500.
                log.error("Cannot save avatar: " + e.getMessage());
                return new ResponseEntity<String>(messageHelper.getMessage("Blad_zapisu_awatara"),
                        HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
        return new ResponseEntity<String>(messageHelper.getMessage("Nie_wybrano_pliku"), HttpStatus.BAD_REQUEST);
    }

    @RequestMapping(method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteAvatar() {
        // Only the current user's avatar can be reset through this endpoint.
        String userName = UserContext.current().getUser().getUserName();
        userAvatarService.resetAvatar(userName);
        return new RestResult(true);
    }

    @RequestMapping(method = RequestMethod.POST, value = "backgroundColor")
    @ResponseBody
    public RestResult changeBackgroundColor(@RequestParam String backgroundColor) {
        String userName = UserContext.current().getUser().getUserName();
        // The colour code is converted by DivanteColor.fromCode before it is stored for the
        // current user.
        userAvatarService.changeBackgroundColor(userName, DivanteColor.fromCode(backgroundColor));
        return new RestResult(true);
    }

    @RequestMapping(method = RequestMethod.GET, value = "backgroundColor")
    @ResponseBody
    public DivanteColor getCurrentUserBackgroundColor() {
        return userAvatarService.getUserBackgroundColor(UserContext.current().getUser().getUserName());
    }

    @RequestMapping(method = RequestMethod.GET, value = "info")
    @ResponseBody
    public UserAvatarInfoDto getUserAvatarInfo(@RequestParam String userName) {
        // The full name comes from the user info cache, while the avatar flag and the colour come
        // from the avatar service. The colour is returned as its code, the same form that
        // changeBackgroundColor accepts.
        UserInfo userInfo = userInfoCache.get(userName);
        return UserAvatarInfoDto.builder()
                .userName(userName)
                .fullName(userInfo.getFullName())
                .hasAvatar(userAvatarService.hasAvatar(userName))
                .backgroundColor(userAvatarService.getUserBackgroundColor(userName).getCode())
                .build();
    }

}
