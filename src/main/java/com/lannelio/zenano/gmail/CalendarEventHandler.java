/*
 * Keeps BtSmsService informed of upcoming calendar events. init registers a content observer on
 * the calendar events provider, and each change posts CALENDAR_EVENT_CHANGED back to this handler.
 * The handler then queries recurring or future events, expands recurrences through
 * CalendarItemInfo, and passes them to sendCalInfo. sendCalInfo sends each upcoming occurrence
 * through BtSmsService and schedules an EVENT_SYNC alarm broadcast ahead of its start. Alarms from
 * the previous sync are cancelled first, using the list kept in the application's CalendarConf, so
 * only the latest set remains scheduled.
 */
package com.lannelio.zenano.gmail;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.common.utils.Utils;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.sms.BtSmsService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

public class CalendarEventHandler extends Handler {
	
	private static final String mCalanderURL_L = "content://calendar/calendars";
	private static final String mCalanderEventURL_L = "content://calendar/events";
	
	private static final String mCalanderURL_H = "content://com.android.calendar/calendars";
	private static final String mCalanderEventURL_H = "content://com.android.calendar/events";
	
	/**
	 * FROYO and later use the com.android.calendar authority, and older releases use the plain
	 * "calendar" authority.
	 */
	static String getCalanderUrl() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? mCalanderURL_H : mCalanderURL_L;		
	}
	private static String getCalanderEventUrl() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? mCalanderEventURL_H : mCalanderEventURL_L;		
	}
	private static final String TAG = "WIME";
	private static final long INTERVAL_SECOND = 1000;
	private static final long INTERVAL_MINUTE = 60 * 1000;
	public static final String EVENT_SYNC = "com.lannelio.zenano.calendar.EVENT_SYNC";
	private static final int CALENDAR_EVENT_CHANGED	= 2;	
	private static final int CALENDAR_EVENT_REPORT = 3;	
	private static final long CALENDAR_CHECK_PERIOD = 10 * 1000;
	private static final int MAX_SUPPORTED_EVENTS = 20;
	private Context mContext;
	private GmailCalendarObserver mCalendarObserver;
	private ContentResolver mCr;
	private int mCount = -1;
	private int mMaxId = -1;
	
	public CalendarEventHandler(Context context, ContentResolver cr) {
		mContext = context;
		mCr = cr;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case CALENDAR_EVENT_CHANGED:
			syncCalendarEvents();
			break;
		case CALENDAR_EVENT_REPORT:
			// For this message, obj must be a String, and the cast fails otherwise.
			String calStr = (String) msg.obj;
			BtSmsService.sendMessage(mContext, calStr);
			break;
		}
	}
	
	
	public void init() {
		Uri eventUri = Uri.parse(getCalanderEventUrl());
		// The observer's messages start a sync. Passing true also reports changes under descendant
		// URIs.
		mCalendarObserver = new GmailCalendarObserver(this, CALENDAR_EVENT_CHANGED, eventUri);        
        mCr.registerContentObserver(eventUri, true, mCalendarObserver);
	}

	private void syncLatestEvents(ContentResolver cr, Context context) {
		
		String[] projection = new String[] {
			      "_id", "title", "dtstart", "dtend", "rrule", "rdate"};
		long now = new Date().getTime();
		String[] selectionArgs = new String[] { Long.valueOf(now).toString() };
		// Keeps rows that are not deleted and are either recurring or start after now. Past
		// recurring events still come back because their later occurrences may be upcoming.
		String selection = "deleted = 0 and (not rrule is null or dtstart > ?) ";
		
		String sortOrder = "dtstart asc";
		Uri calendarEventUri = Uri.parse(getCalanderEventUrl());
	    Cursor eventCursor = cr.query(calendarEventUri, projection, selection, selectionArgs, sortOrder);
	    
	    if (eventCursor == null) {
	    	// A null cursor still goes through sendCalInfo, so the old alarms are cancelled and an
	    	// empty report is sent.
	    	sendCalInfo(new ArrayList<CalendarItemInfo>());
	    } else if (eventCursor.moveToFirst()) {
	    	int idIndex = eventCursor.getColumnIndex("_id");
	    	int id;
	    	int titleIndex = eventCursor.getColumnIndex("title");
	    	String title;
	    	int startIndex = eventCursor.getColumnIndex("dtstart");
	    	long startTime;
	    	Date start;
	    	int endIndex = eventCursor.getColumnIndex("dtend");
	    	Date end;
	    	int rruleIndex = eventCursor.getColumnIndex("rrule");
	    	String rrule;
	    	
	    	int report_id = 0;
	    	List<CalendarItemInfo> calArray = new ArrayList<CalendarItemInfo>();
	 	    
	    	do {
	    		id = eventCursor.getInt(idIndex);
	    	    title = eventCursor.getString(titleIndex);
	    	    startTime = eventCursor.getLong(startIndex);
	    	    start = new Date(startTime);
	    	    end = new Date(eventCursor.getLong(endIndex));
	    	    rrule = eventCursor.getString(rruleIndex);
	    	    Utils.writeMsgL("CalendarEvent_syncLatestEvents \t" + start + ", " + rrule + ", " + title);
	    	    // A rule the recurrence parser rejects is dropped, and the row is treated as a
	    	    // one-off event.
	    	    if (!isCorrectRule(rrule)) {
	    	    	rrule = null;
	    	    }
	    	    // Example: a one-off event that started an hour ago fails this check and is
	    	    // skipped. A recurring one passes no matter when it first started.
	    	    if (rrule != null || startTime >= now) {
	    	    	if (mMaxId < id && mCount != -1) {
	    	    		mMaxId = id; 
	    	    	}
	    	    	CalendarItemInfo calInfo = new CalendarItemInfo(title, start, end, rrule);
					// A recurring event with no occurrence in the next 20 days produces an empty
					// list and is left out. A one-off event always yields its own start.
					if (calInfo.getRecurEvent().size() > 0) {
		    	    	calArray.add(calInfo);
		    	    }
	    	    }
	    	} while (eventCursor.moveToNext() && report_id <= MAX_SUPPORTED_EVENTS);
	    	mCount = eventCursor.getCount();
	    	
	    	sendCalInfo(calArray);
	        eventCursor.close();
	    } else {
	    	sendCalInfo(new ArrayList<CalendarItemInfo>());
	    	eventCursor.close();
	    }

	}

	/**
	 * Expands every event into separate occurrences, sorts them by start and reports up to
	 * MAX_SUPPORTED_EVENTS of them. It then replaces the stored alarm list with the alarms
	 * scheduled here.
	 */
	private void sendCalInfo(List<CalendarItemInfo> calArray) {
		Utils.writeMsgD("CalendarEvent_sendCalInfo start\t" + calArray.size() + "\n");
		NotificationApplication app = (NotificationApplication)mContext.getApplicationContext();
		long pre = app.getCalenderConf().getPreTime();
		List<PendingIntent> senders = app.getCalenderConf().getAlarms();
		AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Cancels the previous sync's alarms before scheduling new ones, so that removed or moved
		// events do not fire stale reminders.
		for (PendingIntent sender : senders) {
			alarmMgr.cancel(sender);
		}
		
		senders = new ArrayList<PendingIntent>();
		List<CalendarItemInfo> recurArray = new ArrayList<CalendarItemInfo>();
		for (CalendarItemInfo calInfo: calArray) {
			List<Date> recurs = calInfo.getRecurEvent();
			for (Date recur: recurs) {
				long end = calInfo.getEnd();
				// A stored end before this occurrence is replaced with the occurrence plus one
				// minute. Example: an occurrence at 09:00 whose stored end is earlier gets an end
				// of 09:01.
				if (end < recur.getTime()) {
					end = recur.getTime() + INTERVAL_MINUTE;
				}
				CalendarItemInfo recurCal = new CalendarItemInfo(calInfo.getTitle(), recur, new Date(end), null);
				recurArray.add(recurCal); 
			}
		}
		Utils.writeMsgD("CalendarEvent_sendCalInfo start2\t" + recurArray.size() + "\n");
		// Compares by sign instead of casting the long difference to int, which could overflow and
		// give the wrong order for starts far apart.
		Comparator<CalendarItemInfo> cmper = new Comparator<CalendarItemInfo>() {

			@Override
			public int compare(CalendarItemInfo calendarItemInfo1, CalendarItemInfo calendarItemInfo2) {
				long ret = calendarItemInfo1.getStart() - calendarItemInfo2.getStart();
				return ret > 0 ? 1 : (ret < 0 ? -1 : 0);
			}
		};
		
		Collections.sort(recurArray, cmper);
		Date now = new Date();
		
		int calIdx = 1;
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.add(Calendar.DATE, 90);
		// The 90-day limit only trims one-off events, because recurring occurrences are already
		// limited to 20 days by getRecurEvent.
		long limit = cal.getTimeInMillis();
		// Skipped entries also count toward the cap of 20, so fewer than 20 may be sent.
		for (int i=0; i<recurArray.size() && i<MAX_SUPPORTED_EVENTS; i++) {
			CalendarItemInfo calInfo = recurArray.get(i);
			
			if (!(calInfo.getStart() <= limit)) {
				continue;
			}
			// Example: a start of 10:00 with a 10-minute lead time gives an alarm at 09:50. When
			// pre is -1 the value is not used, because the alarm step is skipped below.
			long dtstart = calInfo.getStart() - pre;
			
			Date startTime = new Date(dtstart);
			// Occurrences that have already started are neither sent nor scheduled.
			if (now.getTime() > calInfo.getStart()) {
				continue;
			}
			
			// Indices of sent entries start at 1, and 0 is used by reportNonCalendarEvent.
			calInfo.index = calIdx;
			calIdx += 1;
		   	BtSmsService.sendMessage(mContext, calInfo.toJson(CalendarItemInfo.ADDED, null));
		   	// reminders are switched off, or the reminder time has already passed
		   	if (-1 == pre || now.after(startTime))
		   		continue;
		    
			Intent intent = new Intent(EVENT_SYNC);
			String calJson = calInfo.toJson(CalendarItemInfo.REPORT, new Date(calInfo.getStart()));
			intent.putExtra("CALJSON", calJson);
			
			// The request code is the entry's index, so reminders at the same time keep their own
			// PendingIntent.
			PendingIntent sender = PendingIntent.getBroadcast(mContext, calInfo.index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC alarms do not wake the device, so the broadcast is delivered when it next wakes.
			alarmMgr.set(AlarmManager.RTC, dtstart, sender);
			senders.add(sender);
		}
		
		// The list is stored even when it is empty, so the next sync cancels exactly the alarms
		// scheduled here.
		app.getCalenderConf().putAlarms(senders);
		// nothing was sent, tell the device there is no event
		if (calIdx == 1) {
			reportNonCalendarEvent();
		}
		
	}

	private void reportNonCalendarEvent() {

		// A placeholder with an empty title and index 0 is sent as the "no events" report.
		CalendarItemInfo calInfo = new CalendarItemInfo("", new Date(), new Date(), "");
	   	calInfo.index = 0;
	   	BtSmsService.sendMessage(mContext, calInfo.toJson(CalendarItemInfo.ADDED, null));
	}

	public void syncCalendarEvents() {
		syncLatestEvents(mCr, mContext);
	}
	
	/**
	 * Checks that the text parses as an RRULE by building an iterator and reading its first date.
	 * Only ParseException is turned into false, and other exceptions propagate.
	 */
	private boolean isCorrectRule(String rule) {
		boolean result = true;
		
		// Only the rule's syntax matters here, so a fixed start at the epoch is enough.
		LocalDate startLocal = new LocalDate(0L);
    	Iterable<LocalDate> localRangeIterable;
		try {
			localRangeIterable = LocalDateIteratorFactory.createLocalDateIterable("RRULE:" + rule, startLocal, true);
			Iterator<LocalDate> iter = localRangeIterable.iterator();
			if (iter.hasNext()) {
		    	iter.next();
		    }
		} catch (ParseException e) {
			result = false;
		}
		
		return result;
	}

}
