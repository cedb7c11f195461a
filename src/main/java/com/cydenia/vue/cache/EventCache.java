/*
 * Keeps a per-camera cache of events in memory, keyed by camera id, where each entry is a list of
 * groups and each group is one backend response, covering its oldest to newest event time. The map
 * is read from SharedPreferences as JSON when the singleton is built, pruned of groups that start
 * more than three days ago, and written back on a new thread after each change.
 * retrieveEventsUsingCache collects cached events that fall in the requested window and asks the
 * backend only for the uncovered newer and older edges. It removes fetched events that are already
 * in the result, stores each response as a new group, and reports once every request has finished.
 * initialize must run before sharedInstance, and every access to the map after construction goes
 * through mCameraEventsLock.
 */
package com.cydenia.vue.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydenia.vue.model.EventCacheGroup;
import com.cydenia.vue.util.FormattingUtil;
import com.cydenia.vue.util.ThreadUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueEvent;
import com.cydenia.vuesdk.model.response.GetEventsResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Caches and manages events retrieved and stored by the app.
 */
public class EventCache
{
    /**
     * Gates every Log.i call in this class.
     */
    private static final boolean DEBUG = true;
    public static final String TAG = EventCache.class.getSimpleName();
    private static final String EVENT_CACHE_PREFERENCES = "event_cache_preferences";
    private static final String KEY_CAMERA_EVENTS = "camera_events";
    private static final long PERSISTENT_CACHE_DURATION_SECONDS = 72 * 60 * 60; // 3 days of events cached persistently

    /**
     * One hour in seconds: an uncovered older stretch shorter than this is not fetched in
     * retrieveEventsUsingCache.
     */
    private static final long SKIP_RETRIEVE_START_ALLOWANCE = 60 * 60;

    private Gson mGson;
    /**
     * Each group's startTimeSeconds is its oldest event time and endTimeSeconds its newest; each
     * camera's list is kept sorted by start, newest first. Groups may overlap, because a new
     * response is added as its own group and never merged.
     */
    private HashMap<String, ArrayList<EventCacheGroup>> mCameraEvents;
    /**
     * Guards mCameraEvents between callers, response callbacks and the save thread.
     */
    private final Object mCameraEventsLock = new Object();
    /**
     * Written by retrieveEventsUsingCache and read only in the logging of retrieveEvents' failure
     * path.
     */
    private int mRequestsRemaining;

    /**
     * Replaced by each initialize call, which also reloads the cache from storage.
     */
    private static EventCache sEventCache;
    private Context mContext;


    /**
     *  Constructor is private because EventCache must be initialized from the onCreate of the application instance.
     *
     *  @param context the context of the application
     */
    private EventCache(Context context)
    {
        mContext = context;
        mGson = new Gson();
        // Loads and prunes the stored map, so the cache is ready before the first retrieval.
        loadCameraEvents();
    }

    /**
     *
     *  Must call initialize from the onCreate method of your Application class.
     *
     *  @param context the context of the application
     *
     */
    public static void initialize(Context context)
    {
        sEventCache = new EventCache(context);
    }

    public static EventCache sharedInstance()
    {
        // Calls made before initialize fail here instead of returning null.
        if(sEventCache == null)
            throw new RuntimeException("EventCache must be initialized from the Application class of this application");

        return sEventCache;
    }


    /**
     *  Load Camera events from local storage
     *
     *
     */
    private void loadCameraEvents()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(EVENT_CACHE_PREFERENCES, Context.MODE_PRIVATE);
        // A missing key yields an empty string, which starts an empty map.
        String json = prefs.getString(KEY_CAMERA_EVENTS, "");

        if(TextUtils.isEmpty(json))
            mCameraEvents = new HashMap<>();
        else {
            // A TypeToken keeps the generic map type that erasure would lose, so Gson builds lists
            // of EventCacheGroup rather than generic maps.
            Type type = new TypeToken<HashMap<String, List<EventCacheGroup>>>(){}.getType();
            mCameraEvents = mGson.fromJson(json , type);
        }

        // A save is queued only when pruning removed a group, so an unchanged cache is not
        // rewritten.
        boolean changed = cleanOldEvents();
        if(changed)
            saveCameraEvents();
    }

    /**
     *
     *  Save the Camera events to local storage
     *
     */
    private void saveCameraEvents()
    {
        // Every call starts its own thread, and the map is read when that thread runs, so each
        // write reflects the cache at that moment.
        ThreadUtil.executeOnNewThread( new Runnable() {

            public void run() {
                HashMap< String, EventCacheGroup[] >  tempSaveMap = new HashMap<>();

                // Copies each list into an array while holding the lock, so serialization and the
                // write below run without blocking other cache users.
                synchronized( mCameraEventsLock ) {
                    Set entries = mCameraEvents.entrySet();
                    Iterator entryIterator = entries.iterator();

                    while( entryIterator.hasNext() ) {
                        Map.Entry eachEntry = (Map.Entry)entryIterator.next();
                        ArrayList<EventCacheGroup> eachEventGroups = (ArrayList<EventCacheGroup>) eachEntry.getValue();
                        EventCacheGroup[] eachCacheArray = new EventCacheGroup[ eachEventGroups.size() ];
                        int eachEventIndex = 0;
                        for( EventCacheGroup eachEventCacheGroup : eachEventGroups) {
                            eachCacheArray[eachEventIndex] = eachEventCacheGroup;
                            eachEventIndex++;
                        }

                        tempSaveMap.put((String)eachEntry.getKey(), eachCacheArray );
                    }
                }

                String cameraEventsString = mGson.toJson(tempSaveMap);
                SharedPreferences prefs = mContext.getSharedPreferences(EVENT_CACHE_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_CAMERA_EVENTS, cameraEventsString);
                // apply writes asynchronously, and the value from the latest apply is the one
                // kept.
                editor.apply();
            }
        });
    }

    /**
     *  Adds a new set of received events for a particular camera.
     *
     *  @param events the list of events
     *  @param cameraId the camera identifier
     */
    private void addCameraEvents(ArrayList<VueEvent> events, String cameraId)
    {
        // An empty response adds no group, so an empty window is fetched again next time.
        if(events == null || events.size() == 0) {
            if(DEBUG) Log.i(TAG, "addCameraEvent events are empty, returning");
            return;
        }

        if(TextUtils.isEmpty(cameraId)) {
            if(DEBUG) Log.i(TAG, "addCameraEvent cameraId is empty, returning");
            return;
        }

        // Sorting newest first puts the newest event at index 0 and the oldest at the end. For
        // example, times 100, 300, 200 become 300, 200, 100, giving start 100 and end 300. The
        // caller's list is reordered in place and is the same list the group keeps.
        Collections.sort( events, new EventComparator() );

        EventCacheGroup eventCacheGroup = new EventCacheGroup();
        eventCacheGroup.cameraId = cameraId;
        eventCacheGroup.events = events;
        eventCacheGroup.startTimeSeconds = events.get(events.size() - 1).utcTime;
        eventCacheGroup.endTimeSeconds = events.get(0).utcTime;

        synchronized( mCameraEventsLock )
        {
            ArrayList<EventCacheGroup> eventGroups = mCameraEvents.get( cameraId );
            if( eventGroups == null ) {
                eventGroups = new ArrayList<>();
                mCameraEvents.put( cameraId, eventGroups );
            }
            eventGroups.add( eventCacheGroup);
            // Re-sorting after each add keeps the camera's groups ordered by start time, newest
            // first.
            Collections.sort(eventGroups, new EventGroupComparator());
        }

        // Persists after every added group.
        saveCameraEvents();
    }

    /**
     *
     *  Trims an array list to a certain size if required
     *
     */
    private ArrayList<VueEvent> trimResultsList( ArrayList<VueEvent> resultEventList, int maxEvents )
    {
        if( resultEventList == null )
            return resultEventList;
        // Keeps the first maxEvents entries, which are the newest when the list is sorted newest
        // first. For example, 5 events with maxEvents 3 keep indexes 0 to 2. A negative maxEvents
        // makes subList throw once the list is non-empty.
        if( resultEventList.size() > maxEvents )
        {
            ArrayList<VueEvent> trimmedList = new ArrayList<>();
            trimmedList.addAll( resultEventList.subList(0, maxEvents) );
            return trimmedList;
        }
        else
            return resultEventList;
    }

    /**
     *  Retrieves events from the backend.
     *
     *  @param cameraId the camera identifier
     *  @param endTime the end time of the events to retrieve. set to -1 to use default time (now)
     *  @param duration the duration in secs of events to retrieve
     *  @param maxEvents the max number of events to return
     *  @param getEventsCallback the callback for the result of the operation
     */
    public void retrieveEvents(String cameraId, long endTime, long duration, int maxEvents, VueCallback<GetEventsResponse> getEventsCallback)
    {
        // Reads straight from the backend without consulting or filling the cache. The same
        // response object is passed on with its events sorted newest first.
        final VueCallback<GetEventsResponse> requestResponseCallback = new VueCallback<GetEventsResponse>() {

            @Override
            public void onSuccessAction(GetEventsResponse getEventsResponse)
            {
                if(DEBUG) Log.i(TAG, "retrieveEvents,  onSuccessAction");
                ArrayList<VueEvent> resultEventList = new ArrayList<>();

                // A response with no data or no event list is passed on unchanged.
                if(getEventsResponse.data != null && getEventsResponse.data.events != null)
                {
                    resultEventList.addAll(getEventsResponse.data.events);
                    Collections.sort(resultEventList, new EventComparator());
                    getEventsResponse.data.events = resultEventList;
                }

                getEventsCallback.onSuccess(getEventsResponse);
            }

            @Override
            public void onFailedAction( VueErrorResponse errorResponse )
            {
                if(DEBUG) Log.i(TAG, "retrieveEvents,  FailedAction,  resultsRemaining=" + mRequestsRemaining);

                getEventsCallback.onFailure(errorResponse);
            }
        };

        // -1 becomes the current time in seconds. Date.getTime is in milliseconds, hence the
        // division.
        long resolvedEndTime = (endTime == -1) ? (new Date().getTime() / 1000) : endTime;
        // The backend takes a start time, not an end time. For example, end 10000 with duration
        // 3600 asks from 6400.
        VueClient.sharedInstance().getEvents(cameraId, resolvedEndTime - duration, duration, maxEvents, 0, requestResponseCallback);
    }


    /**
     *  Retrieves events from local cache or the backend.
     *  Caches events retrieved
     *
     *  @param cameraId the camera identifier
     *  @param endTime  the end time of the events to retrieve. set to -1 to use default time (now)
     *  @param duration the duration in secs of events to retrieve
     *  @param maxEvents the max number of events to return
     *  @param getEventsCallback the callback for the result of the operation
     */
    public void retrieveEventsUsingCache(String cameraId, long endTime, long duration, int maxEvents, VueCallback<GetEventsResponse> getEventsCallback)
    {
        if(DEBUG) Log.i(TAG, "retrieveEvents called, startTime=" + FormattingUtil.utcTimeAsTimeString(new Date().getTime()));
        if(DEBUG) Log.i(TAG, "retrieveEvents called, cameraId=" + cameraId + "   endTime=" + endTime + "   duration=" + duration);

        // Final so the callback below can append to it; it first holds the cached hits, then the
        // fetched events.
        final ArrayList<VueEvent> resultEventList = new ArrayList<>();

        if(endTime == -1)
            endTime = new Date().getTime() / 1000;
        long startTime = endTime - duration;


        // -1 marks that no overlapping group was found.
        long foundStartTime = -1;
        long foundEndTime = -1;

        synchronized( mCameraEventsLock )
        {
            ArrayList<EventCacheGroup> eventGroups = mCameraEvents.get( cameraId );
            if( eventGroups != null &&  eventGroups.size() > 0 )
            {
                // The found range spans only the groups that overlap the window, from the oldest
                // such start to the newest such end, so a window falling into a gap between groups
                // finds nothing and is fetched whole.
                for( int index = 0; index < eventGroups.size(); index++)
                {
                    EventCacheGroup eachEventGroup = eventGroups.get(index);
                    if( isEventGroupWithinTime(eachEventGroup, startTime, endTime) )
                    {
                        if( foundEndTime == -1 || eachEventGroup.endTimeSeconds > foundEndTime )
                            foundEndTime = eachEventGroup.endTimeSeconds;
                        if( foundStartTime == -1 || eachEventGroup.startTimeSeconds < foundStartTime )
                            foundStartTime = eachEventGroup.startTimeSeconds;

                        for( VueEvent eachEvent : eachEventGroup.events)
                        {
                            // Only events inside the window are returned, even though the whole
                            // group widens the found range.
                            if(eachEvent.utcTime >= startTime && eachEvent.utcTime <= endTime)
                                resultEventList.add(eachEvent);
                        }
                    }
                }

                if(DEBUG) Log.i(TAG, "retrieveEvents,  eventGroups exist, foundStartTime=" + FormattingUtil.utcTimeAsDateString(foundStartTime) + " " + FormattingUtil.utcTimeAsTimeString(foundStartTime) + "  foundEndTime=" + FormattingUtil.utcTimeAsDateString(foundEndTime) + " " + FormattingUtil.utcTimeAsTimeString(foundEndTime));
            }
        }

        // A zero end time marks an unused request slot when the requests are sent below.
        long request1EndTime = 0;
        long request1Duration = 0;
        long request2EndTime = 0;
        long request2Duration = 0;

        int requests = 0;

        // With nothing cached in the window, the whole window is fetched in one request.
        if(foundEndTime == -1 && foundStartTime == -1 ) {
            requests = 1;
            request1EndTime = endTime;
            request1Duration = duration;
        }
        else
        {
            if(DEBUG) Log.i(TAG, "retrieveEvents,  eventGroups exist, endTime=" + FormattingUtil.utcTimeAsDateString(endTime) + " " + FormattingUtil.utcTimeAsTimeString(endTime));
            // Fetches only the stretch newer than the newest cached group, not gaps between groups
            // inside the found range. For example, window 6400 to 10000 with a cached group 5000
            // to 9000 requests 9000 to 10000, a duration of 1000.
            if(foundEndTime != -1 && endTime > foundEndTime ) {
                requests++;
                request1EndTime = endTime;
                if( foundEndTime <= 0 )
                    foundEndTime = startTime;

                request1Duration = endTime - foundEndTime;

            }

            if(DEBUG) Log.i(TAG, "retrieveEvents,  eventGroups exist, startTime=" + FormattingUtil.utcTimeAsDateString(startTime) + " " + FormattingUtil.utcTimeAsTimeString(startTime));
            // For example, with start 6400 and found start 8000, 6400 is not below 4400, so the
            // older 1600 seconds are not fetched. With start 2000 it is, so request2 covers 2000
            // to 8000.
            if( foundStartTime != -1 && startTime < foundStartTime - SKIP_RETRIEVE_START_ALLOWANCE) {
                requests++;
                request2EndTime = foundStartTime;

                request2Duration = request2EndTime - startTime;
            }
        }

        // This field holds the count of the latest retrieval for logging; each retrieval's callback
        // counts its own pending requests, so overlapping calls do not overwrite each other's count.
        mRequestsRemaining = requests;

        if(DEBUG) Log.i(TAG, "retrieveEvents,  number of requests = " + requests );
        // Copied into a final local so the anonymous callback can read it.
        final int requestsFinal = requests;
        final VueCallback<GetEventsResponse> requestResponseCallback = new VueCallback<GetEventsResponse>() {
            // Shadows the field, so this count belongs to this call alone.
            private int mRequestsRemaining = requestsFinal;
            private boolean mFailed = false;

            @Override
            public void onSuccessAction(GetEventsResponse getEventsResponse)
            {
                if(DEBUG) Log.i(TAG, "retrieveEvents,  onSuccessAction");
                mRequestsRemaining--;

                if(DEBUG) Log.i(TAG, "retrieveEvents,  onSuccessAction,  requests remaining=" + mRequestsRemaining);

                // Stops the count going below zero, so a later extra callback cannot skip the zero
                // check.
                if(mRequestsRemaining < 0)
                    mRequestsRemaining = 0;

                // Replaces null data or events with empty ones, so the filtering, caching and
                // merging below need no null checks.
                if(getEventsResponse.data == null)
                    getEventsResponse.data = new GetEventsResponse.Data();
                if(getEventsResponse.data.events == null)
                    getEventsResponse.data.events = new ArrayList<>();

                // filter any duplicates
                for( int index = 0; index < getEventsResponse.data.events.size(); index++)
                {
                    VueEvent eachEvent = getEventsResponse.data.events.get(index);
                    if( containsEvent(resultEventList, eachEvent) ) {
                        getEventsResponse.data.events.remove(index);
                        index--;
                    }
                }

                if(DEBUG) Log.i(TAG, "retrieveEvents called, calling addCameraEvents:  startTime:" + FormattingUtil.utcTimeAsTimeString(new Date().getTime()));
                // Caches only the events that were not already known, as a new group that is saved
                // in the background.
                addCameraEvents(getEventsResponse.data.events, cameraId);
                if(DEBUG) Log.i(TAG, "retrieveEvents called, calling addCameraEvents:  finishTime:" + FormattingUtil.utcTimeAsTimeString(new Date().getTime()));

                resultEventList.addAll(getEventsResponse.data.events);

                // Reports once, when every request has answered and none failed. The response
                // object of the last answer is reused with the merged list.
                if(mRequestsRemaining == 0 && !mFailed)
                {
                    if(DEBUG) Log.i(TAG, "retrieveEvents,  onSuccessAction,  requests remaining=0, calling success");
                    Collections.sort(resultEventList, new EventComparator());
                    // Sorting before trimming keeps the newest maxEvents events.
                    getEventsResponse.data.events = trimResultsList(resultEventList, maxEvents);
                    getEventsCallback.onSuccess(getEventsResponse);
                }
            }

            @Override
            public void onFailedAction( VueErrorResponse errorResponse )
            {
                // Counts the failed request as finished.
                mRequestsRemaining--;
                if(DEBUG) Log.i(TAG, "retrieveEvents,  FailedAction,  resultsRemaining=" + mRequestsRemaining );

                // A failure is passed on straight away, once; a later success of the other request
                // still fills the cache but calls neither callback.
                if(!mFailed)
                {
                    mFailed = true;
                    getEventsCallback.onFailure(errorResponse);
                }
            }
        };

        if(requests > 0)
        {
            if(request1EndTime != 0) {
                if(DEBUG)
                    Log.i(TAG, "retrieveEvents,  request1  endTime=" + request1EndTime + "  duration=" + request1Duration);
                // Fetches the newer uncovered stretch, converted to a start time and a duration.
                VueClient.sharedInstance().getEvents(cameraId, request1EndTime - request1Duration, request1Duration, maxEvents, 0, requestResponseCallback);
            }

            if(request2EndTime != 0) {
                if(DEBUG)
                    Log.i(TAG, "retrieveEvents,  request2  endTime=" + request2EndTime + "  duration=" + request2Duration);
                // Fetches the older uncovered stretch.
                VueClient.sharedInstance().getEvents(cameraId, request2EndTime - request2Duration, request2Duration, maxEvents, 0, requestResponseCallback);
            }
        }
        else
        {
            // Nothing needed fetching, so the reply is built from the cached hits alone.
            if(DEBUG) Log.i(TAG, "retrieveEvents,  no requests, calling onSuccess with " + resultEventList.size() + "events" );
            GetEventsResponse getEventsResponse = new GetEventsResponse();
            getEventsResponse.data = new GetEventsResponse.Data();
            getEventsResponse.data.events = resultEventList;

            getEventsCallback.onSuccess(getEventsResponse);
        }
    }

    /**
     *  Comparator for EventCacheGroups
     *
     */
    public class EventGroupComparator implements Comparator<EventCacheGroup>
    {
        /**
         * Orders groups by start time, newest first. For example, starts 100 and 200 give 200 -
         * 100 = 100, a positive value, so the group starting at 200 comes first.
         */
        public int compare(EventCacheGroup cachedEventsGroup1, EventCacheGroup cachedEventsGroup2)
        {
            return (int)(cachedEventsGroup2.startTimeSeconds - cachedEventsGroup1.startTimeSeconds);
        }
    }

    /**
     *  Comparator for VueEvents, newest first
     *
     */
    public class EventComparator implements Comparator<VueEvent>
    {
        /**
         * Positive when event2 is newer, so newer events sort ahead. For example, times 300 and
         * 100 give -200, which puts 300 first.
         */
        public int compare(VueEvent event1, VueEvent event2)
        {
            return (int)(event2.utcTime - event1.utcTime);
        }
    }

    /**
     * For example, group 5000 to 9000 and window 6400 to 10000 match because 5000 <= 10000 and
     * 9000 >= 6400.
     */
    private boolean isEventGroupWithinTime(EventCacheGroup eventGroup, long startTime, long endTime)
    {
        // A group counts if it overlaps the window at all, including a group that fully spans it.
        return eventGroup.startTimeSeconds <= endTime && eventGroup.endTimeSeconds >= startTime;
    }

    /**
     * Two events match when utcTime, id and subType are all equal. TextUtils.equals counts two
     * null strings as equal.
     */
    private boolean containsEvent(List<VueEvent> events, VueEvent event)
    {
        // A fetched event is a new object, so the same event already listed is matched by its fields.
        for( VueEvent eachEvent : events)
        {
            if( eachEvent.utcTime == event.utcTime && TextUtils.equals(eachEvent.id, event.id) && TextUtils.equals(eachEvent.subType, event.subType) )
                return true;
        }
        return false;
    }

    /**
     *  Cleans old events
     *
     */
    private boolean cleanOldEvents()
    {
        // Returns whether any group was removed, so the caller saves only after a change.
        boolean cleaned = false;

        // The cutoff is now minus 259200 seconds. A group is dropped when its oldest event is
        // older than that, even if its newer events are recent.
        long removeTime = (new Date().getTime() / 1000) - PERSISTENT_CACHE_DURATION_SECONDS;

        synchronized( mCameraEventsLock  )
        {
            Iterator it = mCameraEvents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                ArrayList<EventCacheGroup> eachValue = (ArrayList<EventCacheGroup>)pair.getValue();

                // Camera keys stay in the map even when all their groups are removed.
                if( eachValue != null && eachValue.size() > 0 )
                {
                    for(int i = 0; i < eachValue.size(); i++)
                    {
                        EventCacheGroup eachEventCacheGroup = eachValue.get(i);
                        if( eachEventCacheGroup.startTimeSeconds < removeTime )
                        {
                            cleaned = true;
                            eachValue.remove(i);
                            // Steps back so the group shifted into slot i is also checked.
                            i--;
                        }
                    }
                }
            }
        }

        return cleaned;
    }

    /**
     * Empties the in-memory map only. The stored JSON stays until a later save rewrites it.
     */
    public void clearCache()
    {
        synchronized( mCameraEventsLock  )
        {
            mCameraEvents.clear();
        }
    }
}
