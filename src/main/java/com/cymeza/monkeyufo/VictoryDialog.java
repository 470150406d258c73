/*
 * Shows the result of a won level. It reads score, award, level name, difficulty and lander type
 * from the launching intent's extras, draws the score with digit bitmaps, and shows the award
 * image and the lander's cheering icon. Its buttons return RESULT_OK with the original intent,
 * post a summary to Facebook through the inherited postOnFacebook, or open the store page for
 * rating. Lifecycle callbacks are passed to the Chartboost ad SDK after the framework call, and
 * the back key goes to Chartboost first.
 */
package com.cymeza.monkeyufo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.cymeza.monkeyufo.engine.FacebookPostingActivity;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.ads.AdsHelper;
import com.cymeza.monkeyufo.entities.LanderType;
import com.cymeza.monkeyufo.logic.Constants;

public class VictoryDialog extends FacebookPostingActivity {
    public static final int RATING_REQUEST_CODE = 39;
    public static final int REQUEST_CODE = 14;
    public static final String EXTRA_LANDER_TYPE = "EXTRA_LANDER_TYPE";

    /**
     * View IDs of the score digit images, with the least significant digit at index 0; with seven
     * slots only the lowest seven digits are drawn, and a minus sign needs a free slot above them.
     */
    static final int[] anDigitsResID = new int[] {
            R.id.img_score_digit_0,
            R.id.img_score_digit_1,
            R.id.img_score_digit_2,
            R.id.img_score_digit_3,
            R.id.img_score_digit_4,
            R.id.img_score_digit_5,
            R.id.img_score_digit_6,
    };

    private AdsHelper adsHelper;

    public void onCreate(Bundle savedInstanceState) {
        System.gc();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_victory);

        // getExtras() is used without a null check, so the launching intent must carry extras; int
        // keys that are missing read as 0.
        final Bundle extras = getIntent().getExtras();
        int nScore = extras.getInt("score");
        int nAward = extras.getInt("EXTRA_NEW_AWARD");
        final String sLevelName = extras.getString("level_name");
        final int nDifficulty = extras.getInt("difficulty");

        // These strings are final because the share button's anonymous listener captures them;
        // joined they read like "<level> [<difficulty>] score: 120", with the award in parentheses
        // only when it is not NONE.
        final String sScore = " score: " + nScore;
        final String sAward = (nAward == Constants.LevelAward.NONE) ? "" : (" (" +Constants.LevelAward.STR[nAward]+ ")");
        final String sDifficulty = " [" + getResources().getStringArray(R.array.difficulty)[ nDifficulty ] + "]";

        final ImageView[] imgDigits = new ImageView[ anDigitsResID.length ];
        for(int nDigit=0; nDigit<anDigitsResID.length; nDigit++) {
            imgDigits[nDigit] = (ImageView) findViewById( anDigitsResID[nDigit] );
        }

        // Zero needs its own branch: the digit loop below hides every slot once the remaining
        // value is 0, so a score of 0 would otherwise show no digits at all.
        if (nScore == 0) {
            imgDigits[0].setImageBitmap( Bitmaps.abmpNumber[0] );
            imgDigits[0].setVisibility(View.VISIBLE);

            for(int nDigit=1; nDigit<anDigitsResID.length; nDigit++) {
                imgDigits[nDigit].setVisibility(View.INVISIBLE);
            }
        } else {
            boolean bIsNegative = (nScore < 0);
            if (bIsNegative) {
                // Digits come from the absolute value, and the sign is drawn separately after the
                // loop.
                nScore = -nScore;
            }

            int nLeftmostDigit = 0;
            // Each pass puts the lowest remaining digit into the next slot and hides the slots
            // left once the value runs out. For -42, slot 0 gets 2 and slot 1 gets 4,
            // nLeftmostDigit ends at 1, slots 2..6 are hidden, and the minus then goes into slot
            // 2.
            for(int nDigit=0; nDigit<anDigitsResID.length; nDigit++) {
                if (nScore == 0) {
                    imgDigits[nDigit].setVisibility(View.INVISIBLE);
                } else {
                    int nVal = nScore % 10;
                    nScore /= 10;
                    imgDigits[nDigit].setImageBitmap( Bitmaps.abmpNumber[nVal] );
                    imgDigits[nDigit].setVisibility(View.VISIBLE);
                    nLeftmostDigit = nDigit;
                }
            }

            // append minus
            if (bIsNegative  &&  nLeftmostDigit + 1 < anDigitsResID.length) {
                // The minus is placed only if a slot remains above the highest digit, so a
                // seven-digit negative score is shown without its sign.
                imgDigits[nLeftmostDigit+1].setImageBitmap(Bitmaps.bmpNumberMinus);
                imgDigits[nLeftmostDigit+1].setVisibility(View.VISIBLE);
            }
        }

        ((ImageView) findViewById(R.id.img_victory_award)).setImageResource(Constants.LevelAward.IMAGE[nAward]);
        ((Button) findViewById(R.id.btn_victory_ok)).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    // Returns the launching intent itself as result data, so the caller gets its
                    // own extras back; leaving by the back key sets no result, which Android
                    // reports as RESULT_CANCELED.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        );

        ((Button) findViewById(R.id.btn_share_score)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        postOnFacebook(sLevelName + sDifficulty +sScore+sAward,
                                getString(R.string.app_name),
                                "https://play.google.com/store/apps/details?id=com.cymeza.monkeyufo",
                                getString(R.string.app_name),
                                "https://lh4.ggpht.com/G6tC0Wg1fU_SW7KRADg8Qjkhg6pAglznGwGbHIInzFv7aRMadpKJ-lveGFl34sBJT2k=w124"
                        );
                    }
                }
        );

        ((Button) findViewById(R.id.btn_rate_game)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        rateGame();
                    }
                }
        );

        // The lander type name is resolved through ResourcesManager and the result is used without
        // a null check, so the name must match a LanderType that the manager can supply.
        String landerTypeName = (String)extras.get(EXTRA_LANDER_TYPE);
        LanderType landerType = (LanderType) ResourcesManager.getInstance().getCustomResource(LanderType.class, landerTypeName);
        Bitmap bmpCheering = landerType.getCheeringIcon();
        ((ImageView) findViewById(R.id.img_cheering)).setImageBitmap( bmpCheering );

        GameAudio.playSound(SFX.LEVEL_WON);

        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.onCreate(this); // Notify the beginning of a user session.
    }

    @Override
    public void onPause() {
        super.onPause();

        Chartboost.onPause(this); // Notify the end of a user session.

        GameAudio.stopBgMusic();
    }
    public void onStart() {
        super.onStart();
        Chartboost.onStart(this);
    }

    public void onResume() {
        super.onResume();
        Chartboost.onResume(this);
    }

    public void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    public void onDestroy() {
        super.onDestroy();
        Chartboost.onDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // Chartboost.onBackPressed returns true when it handled the key itself, such as by closing
        // an ad; only otherwise does the activity go back.
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    protected void onPostedOnFacebook() {
        // The posting result can arrive after the user has already left this screen; no toast is
        // shown then.
        if (!isFinishing()) {
            Toast.makeText(VictoryDialog.this, getString(R.string.STR_FACEBOOK_SCORE_SUCCESSFUL), Toast.LENGTH_LONG).show();
        }
    }

    private void rateGame() {
        String appPackageName = getPackageName();
        try {
            // Tries the store app's market: scheme first; if no activity handles it, the
            // ActivityNotFoundException path opens the web store page for the same package
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
        // Shows the rated message whenever a result arrives for RATING_REQUEST_CODE, whatever
        // nResultCode is.
        if (RATING_REQUEST_CODE == nRequestCode) {
            Toast.makeText(VictoryDialog.this, getString(R.string.STR_RATED_SUCCESSFULLY), Toast.LENGTH_LONG).show();
        }
    }
}
