package com.telvolix.eng.object;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.telvolix.eng.R;

/**
 * Builds and posts the playback notification under id 2. notificationCancel removes it using the
 * same id.
 */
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
        
        // While playing, the button shows pause. With repeat off it shows the repeat icon,
        // otherwise stop_repeat.
        int id1=R.drawable.mediaplay;
        int id2=R.drawable.stop_repeat;
        if(playStatus)
            id1=R.drawable.mediapause;
        if(!repeatStatus)
            id2=R.drawable.repeat;
        
        remoteView=new RemoteViews(parent.getPackageName(), R.layout.notificationview);
        remoteView.setImageViewResource(R.id.play_pause, id1);
        remoteView.setImageViewResource(R.id.notificationReload, id2);
        remoteView.setTextViewText(R.id.notificationLabel,title);
        
        // Click intents are attached before the view is handed to the builder.
        setListeners(remoteView);

        nBuilder.setContent(remoteView);
        nManager=(NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(2, nBuilder.build());
    }

    public void changeImage(int buttonId, int imageId) {
        if(nBuilder!=null &&  remoteView!=null) {
            remoteView.setImageViewResource(buttonId, imageId);
            nBuilder.setContent(remoteView);
            nManager.notify(2, nBuilder.build());
        }
    }

    public void setListeners(RemoteViews view) {
        Intent volume=new Intent("com.telvolix.voalearningEnglish.playPause");
        volume.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        volume.putExtra("DO","pause");
        // Request codes 0 and 1 keep the two broadcasts apart. FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing one. The action strings must match the receiver's filter.
        PendingIntent btn1=PendingIntent.getBroadcast(parent, 0, volume, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.play_pause, btn1);

        Intent stop=new Intent("com.telvolix.voalearningEnglish.repeat");
        PendingIntent btn2=PendingIntent.getBroadcast(parent, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.notificationReload, btn2);
    }

    public void notificationCancel() {
        nManager.cancel(2);
    }

   
}
