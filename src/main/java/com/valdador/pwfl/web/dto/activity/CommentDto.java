/*
 * Comment view copied field by field from a workflow Comment, with the author resolved from the
 * copied user id.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.web.dto.administration.user.UserDto;
import com.valdador.pwfl.workflow.process.Comment;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class CommentDto {
    private Long id;
    private String processId;
    private String activityId;
    private String userId;
    private String comment;
    private Long timestamp;
    private UserDto author;

    // constructor based on object Comment
    public CommentDto(Comment comment) {
        this.id = comment.getId();
        this.processId = comment.getProcessId();
        this.activityId = comment.getActivityId();
        this.userId = comment.getUserId();
        this.comment = comment.getComment();
        this.timestamp = comment.getTimestamp();
        // Reads userId through the getter, so this line must stay after the userId assignment
        // above or the lookup would see null.
        this.author = UserDto.get(getUserId());
    }
}
