package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A notification from the API, sent back in answer to the events request.
 */
public abstract class NotificationEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("createdAt")
    private Date createdAt;

    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
