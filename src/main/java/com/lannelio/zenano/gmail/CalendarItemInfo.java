/*
 * Represents one calendar entry with a title, start, end, optional recurrence rule and a position
 * index. getRecurEvent expands the rule into concrete start times within the next 20 days, each at
 * the original time of day. toJson packs an entry into the JSON text that CalendarEventHandler
 * sends, tagged with one of the EventType constants below.
 */
package com.lannelio.zenano.gmail;

import com.common.utils.Utils;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.lannelio.zenano.NotificationApplication;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItemInfo {
	
	public static final int UNKNOWN = 0;
	public static final int ADDED = 1;
	public static final int REMOVED = 2;
	public static final int TIMEOUT = 3;
	public static final int REPORT = 4;
	
    public String event_title;
    public Date date_start;
    public Date date_end;
    /**
     * The position in the list that was sent. CalendarEventHandler sets it, and it also serves as
     * the alarm request code.
     */
    public int index = 0;
    
    private String mRule;
    
	public int describeContents() {
		return 0;
	}
    
    /**
     * sDate overrides only the "ST" field, and null falls back to date_start. A JSONException is
     * only printed, so the text may be missing later fields.
     */
    public String toJson(int type, Date sDate) {
    	if (null == sDate) {
    		sDate = date_start;
    	}
    	JSONObject json = new JSONObject(); 
    	try {
	    	json.put("Type", NotificationApplication.BT_MSG_CALENDAR);
	    	json.put("Title", event_title);
			json.put("ST", Utils.getTimeString(sDate));
			json.put("ET", Utils.getTimeString(date_end));
			json.put("EventType", type);
			json.put("Index", index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
    }
    public CalendarItemInfo(String title, Date start, Date end, String rrule) {
    	this.event_title = title;
    	this.mRule = rrule;
    	this.date_start = start;
    	this.date_end = end;
    }
    
    public long getStart() {
    	return this.date_start.getTime();
    }
    public String getTitle() {
    	return this.event_title;
    }
    public long getEnd() {
    	return this.date_end.getTime();
    }
    /**
     * A one-off event returns its own start, even when that start is in the past. For a recurring
     * event, each rule date gets the original start's hour, minute and second in the default time
     * zone. Dates not after now are skipped, and the loop stops at the first one past now plus 20
     * days. Example: a daily rule starting at 08:30, checked at 10:00, gives tomorrow 08:30
     * through about 20 days ahead.
     */
    public List<Date> getRecurEvent() {
    	Date now = new Date();
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(now);
    	cal.add(Calendar.DATE, 20);
    	Date end = new Date(cal.getTimeInMillis());
    	cal.setTimeInMillis(getStart());
    	int h = cal.get(Calendar.HOUR_OF_DAY);
    	int m = cal.get(Calendar.MINUTE);
    	int s = cal.get(Calendar.SECOND);
    	List<Date> ret = new ArrayList<Date>();

    	if (mRule == null) {
    		ret.add(this.date_start);
    	} else {
	    	LocalDate startLocal = new LocalDate(this.date_start);
	    	Iterable<LocalDate> localRangeIterable;
			try {
				localRangeIterable = LocalDateIteratorFactory.createLocalDateIterable("RRULE:" + mRule, startLocal, true);
				Iterator<LocalDate> iter = localRangeIterable.iterator();
				while (iter.hasNext()) {
			    	LocalDate date = iter.next();
			    	
			    	Date d = date.toDate();
			    	cal.setTime(d);
					cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), h, m, s);
					Date d1 = new Date(cal.getTimeInMillis());
					if(d1.before(now)) {
						continue;
					} else if(d1.after(end)) {
						// Breaking at the 20-day end also stops rules that have no end of their
						// own.
						break;
					}
					if (d1.after(now)) {
						ret.add(d1);
					}
				}
			} catch (ParseException e) {
				// If the rule fails to parse, the result is an empty list, and
				// CalendarEventHandler then leaves the event out.
				e.printStackTrace();
			}
			
    	}
		return ret;
    }
    
}
