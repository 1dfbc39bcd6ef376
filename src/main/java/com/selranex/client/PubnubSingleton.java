/*
 * Process-wide real-time client that listens on the channel "CLIENT_<UID>" and turns incoming
 * messages into WorkDB updates, in-app broadcasts and notifications. The constructor configures
 * PubNub and installs the listener; getPub subscribes and logOut unsubscribes, each building the
 * channel name from the UID stored at call time. A message is processed only if it arrived on the
 * current user's channel, carries the stored TOKEN and has an identificator not yet in StreamDB.
 * It is then dispatched on its action: "chat", "state", "accepted" or "rejected". For the
 * state-changing actions, WorkDB is written before the broadcasts go out.
 */
package com.selranex.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubSingleton
{
    private UserDB userDB;
    private WorkDB workDB;
    private StreamDB streamDB;
    private Context context;
    /**
     * Public and static, so code elsewhere can read or replace the instance directly without going
     * through getInstance.
     */
    public static PubnubSingleton mInstance;
    public PubNub pubnub;

    private PubnubSingleton(Context context)
    {
        this.context = context;
        userDB = new UserDB(context);
        workDB = new WorkDB(context);
        streamDB = new StreamDB(context);
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
        // Makes the client connect over TLS.
        pnConfiguration.setSecure(true);
        pubnub = new PubNub(pnConfiguration);
        pubnub.addListener(new SubscribeCallback()
        {
            @Override
            public void status(PubNub pubnub, PNStatus status)
            {
                // Reconnects only after an unexpected disconnect or a timeout; every other status
                // category is ignored.
                if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {pubnub.reconnect();}
                else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {pubnub.reconnect();}
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message)
            {
                // UID is read again for each message, so after the stored user changes, messages
                // for the old channel fall through to the "No channel" log and are dropped.
                if(message.getChannel().equals("CLIENT_" + userDB.get("UID")))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(String.valueOf(message.getMessage()));
                        String action = jsonObject.getString("action");
                        jsonObject = jsonObject.getJSONObject("data");
                        // A message whose token differs from the stored session token is dropped
                        // without a log.
                        if (jsonObject.getString("token").equals(userDB.get("TOKEN")))
                        {
                            // Deduplicates by identificator, and the id is stored before dispatch.
                            // Example: a message with id "abc" delivered twice is handled once,
                            // and a JSONException raised while handling it still leaves "abc"
                            // marked as seen.
                            if (!streamDB.find(jsonObject.getString("identificator")))
                            {
                                streamDB.insert(jsonObject.getString("identificator"));
                                switch (action)
                                {
                                    case "chat":
                                    {
                                        // setPackage keeps this chat broadcast inside the app; it
                                        // carries code, message, date and time.
                                        context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_CHAT_CHANNEL").setPackage(context.getPackageName())
                                                .putExtra("code", jsonObject.getString("code"))
                                                .putExtra("message", jsonObject.getString("message"))
                                                .putExtra("date", jsonObject.getString("date"))
                                                .putExtra("time", jsonObject.getString("time")));
                                        // A notification is shown when the process is not in the
                                        // foreground or the chat screen is not active, so it is
                                        // skipped only when both hold.
                                        if (!Plane.getInstance(context).isExecute() || !Chat.active)
                                        {NotificationMessagingService.showNotificationChat(context, "Mensaje de tu helper", jsonObject.getString("message"), jsonObject.getString("code"));}
                                        break;
                                    }
                                    case "state":
                                    {
                                        // The new state is stored as the decimal string of the
                                        // integer, for example 4 becomes "4".
                                        workDB.state(jsonObject.getString("code"), String.valueOf(jsonObject.getInt("state")));
                                        // States 3, 4, 5 and 7 send a detail broadcast plus home
                                        // and history refreshes, and only 3 adds picture and name.
                                        // Any other value updates WorkDB and shows the
                                        // notification without broadcasting.
                                        switch (jsonObject.getInt("state"))
                                        {
                                            case 3:
                                            {
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(context.getPackageName()).putExtra("code", jsonObject.getString("code")).putExtra("state", 3).putExtra("picture", jsonObject.getString("picture")).putExtra("name", jsonObject.getString("name")));
                                                // The home and history refresh intents have no
                                                // package set, unlike the detail intent above.
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                                                break;
                                            }
                                            case 4:
                                            {
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(context.getPackageName()).putExtra("code", jsonObject.getString("code")).putExtra("state", 4));
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                                                break;
                                            }
                                            case 5:
                                            {
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(context.getPackageName()).putExtra("code", jsonObject.getString("code")).putExtra("state", 5));
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                                                break;
                                            }
                                            case 7:
                                            {
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(context.getPackageName()).putExtra("code", jsonObject.getString("code")).putExtra("state", 7));
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                                                context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                                            }
                                        }
                                        // Runs for every state value, including those with no
                                        // matching case.
                                        NotificationMessagingService.showNotificationState(context, jsonObject.getString("title"), jsonObject.getString("message"));
                                        break;
                                    }
                                    case "accepted":
                                    {
                                        // Acceptance stores state "2" and sends the detail screen
                                        // the helper's picture, name, service, date and time.
                                        workDB.state(jsonObject.getString("code"), "2");
                                        context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(context.getPackageName())
                                                .putExtra("code", jsonObject.getString("code"))
                                                .putExtra("state", 2)
                                                .putExtra("picture", jsonObject.getString("picture"))
                                                .putExtra("name", jsonObject.getString("name"))
                                                .putExtra("service", jsonObject.getString("service"))
                                                .putExtra("date", jsonObject.getString("date"))
                                                .putExtra("time", jsonObject.getString("time")));
                                        context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                                        context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                                        NotificationMessagingService.showNotificationState(context, jsonObject.getString("title"), jsonObject.getString("message"));
                                        break;
                                    }
                                    case "rejected":
                                    {
                                        // Rejection stores "1" in WorkDB but sends state 0 in the
                                        // detail broadcast.
                                        workDB.state(jsonObject.getString("code"), "1");
                                        context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_DETAIL_STATE_CHANNEL").setPackage(context.getPackageName()).putExtra("code", jsonObject.getString("code")).putExtra("state", 0));
                                        context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HOME_UPDATE_CHANNEL"));
                                        context.sendBroadcast(new Intent("HELP_HOUSE_CLIENT_HISTORY_UPDATE_CHANNEL"));
                                        NotificationMessagingService.showNotificationState(context, jsonObject.getString("title"), jsonObject.getString("message"));
                                    }
                                }
                            }
                        }
                    }
                    catch (JSONException e) {Log.e("Logs", "pubnub json error: " + e.toString());}
                }
                else {Log.e("Logs", "No channel");}
            }

            // Signal, presence, space, user and membership events are received and ignored.
            @Override
            public void signal(PubNub pubnub, PNSignalResult pnSignalResult)
            {
                /* Do nothing */
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult pnPresenceEventResult)
            {
                /* Do nothing */
            }

            @Override
            public void space(PubNub pubnub, PNSpaceResult pnSpaceResult)
            {
                /* Do nothing */
            }

            @Override
            public void user(PubNub pubnub, PNUserResult pnUserResult)
            {
                /* Do nothing */
            }

            @Override
            public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult)
            {
                /* Do nothing */
            }
        });
    }

    /**
     * The context from the first call is kept for every DB access and broadcast; later contexts
     * are ignored.
     */
    public static synchronized PubnubSingleton getInstance(Context context)
    {
        if(mInstance == null) {mInstance = new PubnubSingleton(context);}
        return mInstance;
    }

    /**
     * Subscribes each time it is called, using the UID stored at that moment, so it must run after
     * the user's UID has been saved.
     */
    public PubNub getPub()
    {
        pubnub.subscribe().channels(Collections.singletonList("CLIENT_" + userDB.get("UID"))).execute();
        return pubnub;
    }

    /**
     * Builds the channel from the current UID, so it must run before that UID is cleared or
     * replaced.
     */
    public void logOut() {pubnub.unsubscribe().channels(Collections.singletonList("CLIENT_" + userDB.get("UID"))).execute();}
}
