/*
 * Supplies the clan-conflict schedule and notification text. getNextClaconTime returns the next of
 * three daily slots at 12:00, 19:00 and 22:00, and rolls over to the next day's 12:00 after the
 * last slot. getNotificationMessage picks a message by time-of-day bucket and weekday from three
 * seven-entry lists, which claconMessageMap holds under keys 1 to 3. Both methods read the current
 * time as a Japan-locale Calendar in the device's default time zone, unless setTestCurrentDate has
 * stored a fixed Calendar in shared static state.
 */
package com.lantatra.f4.bbm.an.receiver;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Suppresses the lint suggestion to replace the Integer-keyed HashMap below with a SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class ClaconUtl {
    /**
     * クラコンを取得する
     *
     * @return クラコン日時
     */
    public static Calendar getNextClaconTime() {

        Calendar current;
        if (testCurrentDate != null) {
            // The test Calendar is used as is, and neither method modifies it.
            current = testCurrentDate;
        } else {
            current = Calendar.getInstance(Locale.JAPAN);
        }
        // Each slot takes only the year, month and day from current, so all three slots fall on
        // current's date.
        Calendar clacon1 = Calendar.getInstance(Locale.JAPAN);
        // Calendar.set leaves the milliseconds unchanged, so each slot clears them; a time a few
        // ms past the hour counts as after that slot.
        clacon1.set(current.get(Calendar.YEAR),
                current.get(Calendar.MONTH),
                current.get(Calendar.DATE),
                12, 0, 0);
        clacon1.set(Calendar.MILLISECOND, 0);
        Calendar clacon2 = Calendar.getInstance(Locale.JAPAN);
        clacon2.set(current.get(Calendar.YEAR),
                current.get(Calendar.MONTH),
                current.get(Calendar.DATE),
                19, 0, 0);
        clacon2.set(Calendar.MILLISECOND, 0);
        Calendar clacon3 = Calendar.getInstance(Locale.JAPAN);
        clacon3.set(current.get(Calendar.YEAR),
                current.get(Calendar.MONTH),
                current.get(Calendar.DATE),
                22, 0, 0);
        clacon3.set(Calendar.MILLISECOND, 0);

        // A time strictly before a slot selects that slot. For example, 11:59 returns 12:00, while
        // exactly 19:00:00.000 is not less than clacon2 and so returns 22:00.
        if (current.compareTo(clacon1) < 0) {
            return clacon1;
        } else if (current.compareTo(clacon2) < 0) {
            return clacon2;
        } else if (current.compareTo(clacon3) < 0) {
            return clacon3;
        } else {
            // After 22:00 the first slot moves forward a day, and Calendar carries the date over.
            // For example, December 31 at 23:00 gives January 1 at 12:00 of the next year.
            clacon1.add(Calendar.HOUR, 24);
            return clacon1;
        }
    }

    /**
     * テスト用にクラコン日時を設定する
     *
     * @param date セットする日時
     */
    @Deprecated
    public static void setTestCurrentDate(Calendar date) {
        // Stores the caller's Calendar itself, so later changes to it change the results, and
        // passing null restores the real clock.
        ClaconUtl.testCurrentDate = date;
    }

    /**
     * 通知に表示するメッセージを取得する
     *
     * @return メッセージ文字列
     */
    public static String getNotificationMessage() {
        Calendar current;
        if (testCurrentDate != null) {
            current = testCurrentDate;
        } else {
            current = Calendar.getInstance(Locale.JAPAN);
        }
        // 曜日を取得する
        int week = current.get(Calendar.DAY_OF_WEEK);
        int time = current.get(Calendar.HOUR_OF_DAY);
        // 時間から対象のクラコンインデックスを取得する
        int clacon;
        // Hours 0 to 13 map to list 1, hours 14 to 20 map to list 2, and hours 21 to 23 map to
        // list 3. An alarm firing at 12:00, 19:00 or 22:00 therefore lands in the matching list.
        if (time < 14) {
            clacon = 1;
        } else if (time < 21) {
            clacon = 2;
        } else {
            clacon = 3;
        }
        List<String> messages = claconMessageMap.get(clacon);
        int index = 0;
        // DAY_OF_WEEK counts from Sunday, but the lists are ordered Monday first, so Monday maps
        // to index 0 and Sunday to index 6.
        switch (week) {
        case Calendar.SUNDAY:
            index = 6;
            break;
        case Calendar.MONDAY:
            index = 0;
            break;
        case Calendar.TUESDAY:
            index = 1;
            break;
        case Calendar.WEDNESDAY:
            index = 2;
            break;
        case Calendar.THURSDAY:
            index = 3;
            break;
        case Calendar.FRIDAY:
            index = 4;
            break;
        case Calendar.SATURDAY:
            index = 5;
            break;
        }
        // For example, Wednesday at 20:15 selects list 2 at index 2, which is the third entry of
        // clacon2MessageList. Every list holds seven entries, so indexes 0 to 6 are all valid.
        return messages.get(index);
    }

    /**
     * Shared by both methods, and null means the real clock is used.
     */
    private static Calendar testCurrentDate = null;

    // 参照渡しなので変更厳禁！
    private static final List<String> clacon1MessageList = new LinkedList<String>();
    static {
        // The seven entries are in weekday order, Monday first, for the 12:00 slot.
        clacon1MessageList.add("第１クラコン開戦！今日の戦い始めです忘れずに参戦しましょう！");
        clacon1MessageList.add("第１クラコン開戦！お昼のコンフリクトタイムです！ごはんのおともにどうぞ！");
        clacon1MessageList.add("第１クラコン開戦！クランメンバーが待ってます！");
        clacon1MessageList.add("第１クラコン開戦！闘う準備はいいですか？");
        clacon1MessageList.add("第１クラコン開戦！さぁあなたの力を見せてください！");
        clacon1MessageList.add("第１クラコン開戦！勝利を目指してがんばりましょう！");
        clacon1MessageList.add("第１クラコン開戦！お昼の大バトル開始！");
    }

    /**
     * This list has the same Monday-first, seven-entry layout, for the 19:00 slot.
     */
    private static final List<String> clacon2MessageList = new LinkedList<String>();
    static {
        clacon2MessageList.add("第2クラコン開戦！帰宅前に熱いバトルをどうぞ！");
        clacon2MessageList.add("第2クラコン開戦！クランメンバーと連携せよ！");
        clacon2MessageList.add("第2クラコン開戦！あなたの攻撃で勝利を掴め！");
        clacon2MessageList.add("第2クラコン開戦！まだ見ぬ敵と激突せよ！");
        clacon2MessageList.add("第2クラコン開戦！お夕飯前にクラコン1戦忘れずに！");
        clacon2MessageList.add("第2クラコン開戦！絶対に負けないでください！");
        clacon2MessageList.add("第2クラコン開戦！戦士たちよその戦いに刮目せよ！");
    }

    /**
     * This list has the same layout again, for the 22:00 slot.
     */
    private static final List<String> clacon3MessageList = new LinkedList<String>();
    static {
        clacon3MessageList.add("第3クラコン開戦！本日最後のコンフリクト開戦中！");
        clacon3MessageList.add("第3クラコン開戦！就寝前に大バトル！！");
        clacon3MessageList.add("第3クラコン開戦！有終の美を飾りましょう！");
        clacon3MessageList.add("第3クラコン開戦！強大な敵を撃破せよ！");
        clacon3MessageList.add("第3クラコン開戦！あなたの覚悟を見せてください！");
        clacon3MessageList.add("第3クラコン開戦！その力みんなのために使ってください！");
        clacon3MessageList.add("第3クラコン開戦！戦う時間です！起きてくださーい♪");
    }

    private static final Map<Integer, List<String>> claconMessageMap;
    static {
        // Static blocks run in textual order, so the three lists already exist when they are put
        // here. The keys must match the values 1 to 3 of clacon, because a missing key would make
        // messages null in getNotificationMessage.
        claconMessageMap = new HashMap<Integer, List<String>>();
        claconMessageMap.put(1, clacon1MessageList);
        claconMessageMap.put(2, clacon2MessageList);
        claconMessageMap.put(3, clacon3MessageList);
    }
}
