/*
 * Builds and posts a custom-layout notification with play/pause and repeat buttons and a title,
 * always under notification id 2, so a new panel or an update replaces the one shown. The
 * constructor picks button images from the given states, wires both buttons to broadcasts and
 * posts at once. changeImage swaps one image and re-posts, and notificationCancel removes the
 * notification.
 */
package com.telvolix.eng.object;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.telvolix.eng.R;

public class NotificationPanel {

	private RemoteViews remoteView;
	private NotificationCompat.Builder nBuilder;
	private NotificationManager nManager;
	private Context parent;

    public NotificationPanel(Context parent, boolean playStatus, boolean repeatStatus, String title) {
        this.parent=parent;
        
        nBuilder=new NotificationCompat.Builder(parent)
                .setContentTitle("Voa learning English")
                .setSmallIcon(R.drawable.testicon)
                .setOngoing(false);
        
        // playStatus true shows the pause image. repeatStatus false shows the repeat image, and
        // true shows the stop-repeat image.
        int playImage=R.drawable.mediaplay;
        int repeatImage=R.drawable.stop_repeat;
        if(playStatus)
            playImage=R.drawable.mediapause;
        if(!repeatStatus)
            repeatImage=R.drawable.repeat;
        
        remoteView=new RemoteViews(parent.getPackageName(), R.layout.notificationview);
        remoteView.setImageViewResource(R.id.play_pause, playImage);
        remoteView.setImageViewResource(R.id.notificationReload, repeatImage);
        remoteView.setTextViewText(R.id.notificationLabel,title);
        
        setListeners(remoteView);

        nBuilder.setContent(remoteView);
        nManager=(NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(2, nBuilder.build());
    }

    /**
     * buttonId must be a view id in the notification layout; the whole notification is rebuilt
     * from the shared RemoteViews and re-posted under id 2.
     */
    public void changeImage(int buttonId, int imageId) {
        if(nBuilder!=null &&  remoteView!=null) {
            remoteView.setImageViewResource(buttonId, imageId);
            nBuilder.setContent(remoteView);
            nManager.notify(2, nBuilder.build());
        }
    }

    public void setListeners(RemoteViews view) {
        Intent playPause=new Intent("com.telvolix.voalearningEnglish.playPause");
        playPause.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        playPause.putExtra("DO","pause");
        // Each button gets its own request code, 0 or 1, and FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing matching PendingIntent.
        PendingIntent playPauseBroadcast=PendingIntent.getBroadcast(parent, 0, playPause, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.play_pause, playPauseBroadcast);

        Intent repeat=new Intent("com.telvolix.voalearningEnglish.repeat");
        PendingIntent repeatBroadcast=PendingIntent.getBroadcast(parent, 1, repeat, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.notificationReload, repeatBroadcast);
    }

    public void notificationCancel() {
        // Uses the same id 2 the panel was posted under.
        nManager.cancel(2);
    }

   
}
