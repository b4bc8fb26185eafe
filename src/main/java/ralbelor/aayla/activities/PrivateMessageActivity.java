/*
 * Runs the live chat thread for a single response, whose messages live under messages/<response
 * id>. A FirebaseUI adapter mirrors that path into the list while the screen is open and is
 * released in onDestroy. Sending pushes a new child to the same path, so the adapter shows it with
 * no further code. When the asker sends, the response's showReply flag is also written. The two
 * user records are then looked up in turn so a notification can be sent.
 */
package ralbelor.aayla.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import org.parceler.Parcels;

import ralbelor.aayla.R;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.PrivateMessage;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;
import ralbelor.aayla.util.FirebaseNotificationUtil;
import ralbelor.aayla.util.UiUtil;

/**
 * The private chat between the asker and the responder about one response (extra "response").
 * The asker's first message sets the response's showReply to "true", which lets the responder
 * answer; each message notifies the other party.
 */
public class PrivateMessageActivity extends AppCompatActivity {

    public static final String MESSAGES_CHILD = "messages";
    private static final String TAG = "PrivateMessageActivity";

    private Response mResponse;
    private FirebaseUser mFirebaseUser;
    private DatabaseReference mFirebaseDatabaseReference;
    private FirebaseRecyclerAdapter<PrivateMessage, MessageViewHolder> mFirebaseAdapter;
    private EditText mMessageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_message);
        setTitle("Private message");
        // The response is unwrapped from its Parceler wrapper in the extras and is needed by
        // everything below, since its id names the message path.
        mResponse = Parcels.unwrap(getIntent().getParcelableExtra("response"));
        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

        ((TextView) findViewById(R.id.tvResponse)).setText(mResponse.getName() + ": " + mResponse.getResponse());
        mMessageEditText = (EditText) findViewById(R.id.messageEditText);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.messageRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter keeps a listener on messages/<response id> and builds one row per child in
        // key order; because push keys grow with time, new messages appear at the end.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<PrivateMessage, MessageViewHolder>(
                PrivateMessage.class,
                R.layout.item_private_message,
                MessageViewHolder.class,
                mFirebaseDatabaseReference.child(MESSAGES_CHILD + "/" + mResponse.getId())) {

            @Override
            protected void populateViewHolder(MessageViewHolder viewHolder, PrivateMessage message, int position) {
                viewHolder.messengerTextView.setText(message.getName());
                viewHolder.messageTextView.setText(message.getText());
                viewHolder.tvClock.setText(UiUtil.getRelativeTime(message.getCreatedAt()));
            }

            @Override
            protected void onDataChanged() {
                // Called after the adapter's data has been updated; the spinner is hidden then and
                // nothing shows it again.
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        };
        recyclerView.setAdapter(mFirebaseAdapter);

        ((Button) findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = mMessageEditText.getText().toString();
                // Whitespace-only input is ignored, but a message with content is sent as typed,
                // untrimmed, stamped with the signed-in user's display name and the device clock
                // time.
                if (text.trim().length() > 0) {
                    sendMessage(new PrivateMessage(text, mFirebaseUser.getDisplayName(),
                            System.currentTimeMillis()));
                    mMessageEditText.setText("");
                }
            }
        });
    }

    private void sendMessage(final PrivateMessage message) {
        // push() makes a fresh unique key under the thread, so two messages never overwrite each
        // other.
        mFirebaseDatabaseReference.child(MESSAGES_CHILD + "/" + mResponse.getId()).push().setValue(message);
        // Only the asker's message can unlock replies, and only once: after the first such send
        // the local copy holds "true", so later sends skip the write to <RESPONSE_CHILD>/<question
        // id>/<response id>/showReply.
        if (mFirebaseUser.getUid().equals(mResponse.getOriginalQuestionUid()) && !"true".equals(mResponse.getShowReply())) {
            mResponse.setShowReply("true");
            mFirebaseDatabaseReference.child(MainResponseActivity.RESPONSE_CHILD + "/" + mResponse.getqId() + "/"
                    + mResponse.getId() + "/" + Response.FIELD_SHOW_REPLY).setValue("true");
        }
        // The notification goes to whichever of the two did not write the message.
        final UserDao userDao = new UserDao(mFirebaseDatabaseReference);
        // The two user lookups are nested because the notification needs both records. If either
        // lookup comes back null or empty, nothing is sent, and each failed lookup is logged and
        // shown as a snackbar.
        userDao.findExistingUsers(mResponse.getOriginalQuestionUid(), new Dao.QueryDataFetchedListener<User>() {
            @Override
            public void onDataFetched(List<User> askers) {
                if (askers == null || askers.isEmpty()) return;
                final User asker = askers.get(0);
                userDao.findExistingUsers(mResponse.getUid(), new Dao.QueryDataFetchedListener<User>() {
                    @Override
                    public void onDataFetched(List<User> responders) {
                        if (responders != null && !responders.isEmpty()) {
                            FirebaseNotificationUtil.sendChatMessage(getApplicationContext(), message, mResponse, asker, responders.get(0));
                        }
                    }

                    @Override
                    public void onError(DatabaseError databaseError) {
                        ErrorHandlingUtil.logErrorAndSnack(findViewById(android.R.id.content), TAG, "Error finding user", databaseError.toException());
                    }
                });
            }

            @Override
            public void onError(DatabaseError databaseError) {
                ErrorHandlingUtil.logErrorAndSnack(findViewById(android.R.id.content), TAG, "Error finding user", databaseError.toException());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the adapter's database listener so it stops updating a destroyed screen.
        mFirebaseAdapter.cleanup();
    }

    /**
     * Must stay public and static with a View constructor, because the adapter creates holders
     * from the class passed to it.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messengerTextView;
        public TextView messageTextView;
        public TextView tvClock;

        public MessageViewHolder(View v) {
            super(v);
            messengerTextView = (TextView) v.findViewById(R.id.messengerTextView);
            messageTextView = (TextView) v.findViewById(R.id.messageTextView);
            tvClock = (TextView) v.findViewById(R.id.tvClock);
        }
    }
}
