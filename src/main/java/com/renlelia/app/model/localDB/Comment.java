package com.renlelia.app.model.localDB;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

/**
 * ActiveAndroid row for a comment on a Warning. comment_id is the server's id and is separate from
 * the row id that Model manages locally.
 */
@Table(name = "Comment")
public class Comment extends Model implements Serializable{
    public static final String TAG = Comment.class.getSimpleName();


    @Column(name = "comment_id")
    private int comment_id;
    @Column(name = "date_time")
    private String dateTime;
    @Column(name = "message")
    private String message;
    @Column(name = "author_name")
    private String authorName;
    @Column(name = "author_photo_url")
    private String authorPhotoUrl;
    @Column(name = "is_me")
    private boolean isMe = false;


    /**
     * Stored as a foreign key to the Warning row; CASCADE means that deleting the warning also
     * deletes its comments.
     */
    @Column(name = "warning", onDelete = Column.ForeignKeyAction.CASCADE)
    private Warning warning;



    public int getComment_id() {
        return comment_id;
    }

    public void setComment_id(int comment_id) {
        this.comment_id = comment_id;
    }


    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean me) {
        isMe = me;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorPhotoUrl() {
        return authorPhotoUrl;
    }

    public void setAuthorPhotoUrl(String authorPhotoUrl) {
        this.authorPhotoUrl = authorPhotoUrl;
    }

    public Warning getWarning() {
        return warning;
    }

    public void setWarning(Warning warning) {
        this.warning = warning;
    }

    // Metodos de utilidad esta clase:

    // Obtenemos todos los comments persistidos
    public static List<Comment> getAllComments() {
        // No ordering is applied, so rows come back in whatever order the database returns them.
        return new Select().from(Comment.class).execute();
    }

    // Comprueba si un comentario ya existe en base de datos
    public static boolean existsCommentByID(int comment_id){
        // Matches on the server id, not the local row id, so this can be true even for an unsaved
        // Comment that carries the same id.
        return new Select()
                .from(Comment.class)
                .where("comment_id = ?", comment_id)
                .exists();
    }

    // Obtiene un comment a través de su comment_id del servidor
    public static Comment getCommentById(int comment_id){
        // Returns null when nothing matches. If the id is duplicated, only one row comes back and
        // which one is not specified.
        return new Select()
                .from(Comment.class)
                .where("comment_id = ?", comment_id)
                .executeSingle();
    }

    // Borra una foto de avatar que coincida con esa URL
    public static void deleteAuthorPhoto (String authorPhotoUrl) {
        // The ordering does not change the result, since every matching row gets the same update.
        List<Comment> comments = new Select()
                .from(Comment.class)
                .where("author_photo_url = ? ",authorPhotoUrl)
                .orderBy("date_time DESC")
                .execute();

        // The comment rows are kept and only their photo reference is cleared, with each row saved
        // on its own.
        for (Comment singleComment: comments){
            singleComment.setAuthorPhotoUrl(null);
            singleComment.save();
        }
    }

    //Elimina todos los comentarios que no estén en la lista que recibe como parámetro
    public static void deleteNotInListComments (List<Integer> commentsIds, Warning warning) {
        // Only this warning's comments are checked. An empty commentsIds deletes all of them, and
        // a null list or warning throws.
        for (Comment comment: warning.comments()){
            if (!commentsIds.contains(comment.getComment_id())) {
                comment.delete();
            }
        }
    }

    // Elimina todos los comentarios que tiene un warning
    public static void deleteCommentsByWarning (Warning warning) {
        // A null warning is a no-op here, unlike deleteNotInListComments and
        // countCommentsByWarning, which throw on null.
        if (warning != null) {
            List<Comment> comments = warning.comments();
            for (Comment comment: comments){
                comment.delete();
            }
        }
    }

    // Devuelve el numero de comentarios que tiene un warning
    public static int countCommentsByWarning(Warning warning){
        // Loads every comment row just to count them, and throws if warning is null.
        return warning.comments().size();
    }

}
