package com.cydenia.vue.util;

import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.model.VueEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class VueActivityUtil {

    private static final long MINIMUM_SINGLE_ACTIVITY_EVENT_TIME = 15;
    private static final long MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME = 360;

    public void addEventsToCacheForCamera(ArrayList events, String cameraId) {
        //TODO: Implement
    }

    public ArrayList getEventsFromCacheForCamera(String cameraId) {
        //TODO: Implement
        return null;
    }

    public void addCamerasToCache(ArrayList cameraArray) {
        //TODO: Implement
    }

    public ArrayList getCachedCameras() {
        //TODO: Implement
        return null;
    }

    public void clearAllCaches() {
        //TODO: Implement
    }

    /**
     * This method will group events by camera and convert each camera's events into blocks
     * of activity events. It will merge the events of a camera together in a single activity
     * block according to their time proximity of each other.
     * @param events: Array of events required to convert into single entries or single activity events
     * @return: Array of activities converted from these single events passed.
     */
    public static ArrayList<P2PActivity> sortEventsIntoActivitiesMultipleCameras(ArrayList<VueEvent> events) {
        //Setup the discrete set of cameras from the list of events
        HashMap<String, ArrayList<VueEvent>> eventCameraMap = new HashMap<>();

        // Events are bucketed by cameraId so each camera's list is grouped on its own; order
        // inside a bucket follows the input order.
        for (VueEvent eachEvent : events) {
            if (!eventCameraMap.containsKey(eachEvent.cameraId)) {
                eventCameraMap.put(eachEvent.cameraId, new ArrayList<VueEvent>());
            }

            eventCameraMap.get(eachEvent.cameraId).add(eachEvent);
        }

        ArrayList<P2PActivity> resultList = new ArrayList<>();
        Collection<ArrayList<VueEvent>> eventLists = eventCameraMap.values();
        for (ArrayList<VueEvent> eachEventList : eventLists) {
            // Each camera's activities come back already sorted, but they are merged here and
            // re-sorted across all cameras below.
            resultList.addAll(sortEventsIntoActivities(eachEventList));
        }

        Collections.sort(resultList, new Comparator<P2PActivity>() {
            @Override
            public int compare(P2PActivity o1, P2PActivity o2) {
                // Newest start first. The long difference is cast to int, so it only orders
                // correctly while start times differ by less than Integer.MAX_VALUE.
                return (int) (o2.startTime - o1.startTime);
            }
        });

        return resultList;
    }

    /**
     * This method will sort events from a single camera and convert them into block
     * of activity events. It will merge all the events together in a single activity
     * block according to their time proximity of each other.
     * @param events: Array of events required to convert into single entries or single activity events
     * @return: Array of activities converted from these single events passed.
     */
    public static ArrayList<P2PActivity> sortEventsIntoActivities(ArrayList<VueEvent> events) {

        // haveComplete and haveCompleteEnd carry the time of the latest "Event Complete" forward,
        // so the next block created gets that time as its end.
        boolean haveComplete = false;
        long haveCompleteEnd = 0;
        // Holds at most one open block per camera. A block leaves this map once it is copied into
        // tempActivityArray.
        HashMap<String, P2PActivity> tempActivityStore = new HashMap<>();
        ArrayList<P2PActivity> tempActivityArray = new ArrayList<>();

        long ts = 0;
        long lastEventEnd = 0;
        String ev_type = "";
        String ev_sub_type = "";
        String ev_camera = "";
        String ev_id = ""; //Event ID required

        /**
         * Iterate through events. Here we look for the following common
         * patterns in the event successions:
         *  1. Event Trigger(NEW) => Event Trigger(NEW)   [New Activity Block]
         *  2. Event Trigger(NEW) => Event Trigger(LAST)  [Last Activity Block extended]
         *  3. Event Trigger(NEW) => Event Complete(NEW)  [New Activity Block]
         *  4. Event Trigger(LAST) => Event Complete(NEW) [Last Activity Block extended]
         *  5. Event Complete(NEW) => Event Trigger(NEW)  [New Activity Block]
         *  6. Event Trigger(NEW) => Event State(NEW)     [New Activity Block]
         */
        for (VueEvent eachEvent : events) {
            ts = eachEvent.utcTime;
            ev_type = eachEvent.type;
            ev_sub_type = eachEvent.subType;
            ev_camera = eachEvent.cameraId;
            ev_id = eachEvent.id;

            //Get the last activity for the calling functions camera
            P2PActivity previousActivityBlock = tempActivityStore.get(ev_camera);
            // Types other than End, Trigger, Complete and State are ignored. A null type throws
            // here.
            if (ev_type.equals("Event End")) {
                //End events only remember their time; it is used as the end time
                //of the last activity when that activity gets closed.
                lastEventEnd = ts;
            } else if (ev_type.equals("Event Trigger")) {
                //Trigger events
                //Here we check for action patters
                if (previousActivityBlock != null) {
                    //We check if the time difference between
                    //the last activity and the previous one is
                    //within 5 mins or not.
                    long lastTS = previousActivityBlock.startTime;
                    // The block's startTime keeps moving to each newer trigger, so this measures
                    // from the latest merged trigger. It splits only when that start is more than
                    // 300 ahead of ts (lastTS 1000, ts 600 splits; ts 800 merges), which assumes
                    // events arrive newest first.
                    if (lastTS - ts > 300) {
                        //More than 5 mins difference found.
                        //Add the last activity block to the temp store
                        if (lastEventEnd != 0) {
                            // The block is closed with the remembered End time only if an End came
                            // after the last reset; otherwise it keeps the end it already had.
                            previousActivityBlock.endTime = lastEventEnd;
                        }

                        //Reset the values
                        lastEventEnd = 0;
                        haveComplete = false;
                        haveCompleteEnd = 0;
                        tempActivityArray.add(previousActivityBlock);
                        tempActivityStore.remove(ev_camera);
                        previousActivityBlock = null;
                    }
                }

                if (previousActivityBlock == null) {
                    P2PActivity.SingleActivityEvent singleActivityEvent = new P2PActivity.SingleActivityEvent();
                    singleActivityEvent.type = ev_sub_type;
                    singleActivityEvent.time = ts;
                    singleActivityEvent.id = ev_id;

                    previousActivityBlock = new P2PActivity();
                    tempActivityStore.put(ev_camera, previousActivityBlock);
                    // A block created after a Complete ends at the Complete's time; otherwise it
                    // starts as zero length (end == start).
                    previousActivityBlock.endTime = haveComplete ? haveCompleteEnd : ts;
                    previousActivityBlock.startTime = ts;
                    previousActivityBlock.cameraId = ev_camera;
                    previousActivityBlock.events.add(singleActivityEvent);
                    if (haveComplete) {
                        previousActivityBlock.eventComplete = true;
                    }
                } else {
                    //Increase the time for this block to include the current event
                    P2PActivity.SingleActivityEvent singleActivityEvent = new P2PActivity.SingleActivityEvent();
                    singleActivityEvent.type = ev_sub_type;
                    singleActivityEvent.time = ts;
                    singleActivityEvent.id = ev_id;

                    previousActivityBlock.events.add(singleActivityEvent);
                    // Extending moves startTime to this trigger and leaves endTime unchanged, so
                    // the block spans from the newest trigger to its original end.
                    previousActivityBlock.startTime = ts;
                }
            } else if (ev_type.equals("Event Complete")) {
                //Event complete events.
                //Here we set the flag to true that the current block is finished.
                //We also add this block to our temp store to form activity blocks from.
                haveComplete = true;
                haveCompleteEnd = ts;
                // The Complete takes over from any pending End time for whichever block is created
                // next.
                lastEventEnd = 0;
                //Add actual block now
                if (previousActivityBlock != null) {
                    // The block is closed as it stands. Its endTime is not updated from this
                    // Complete event.
                    tempActivityArray.add(previousActivityBlock);
                    tempActivityStore.remove(ev_camera);
                }

            } else if (ev_type.equals("Event State")) {
                //State event
                if (previousActivityBlock != null) {
                    //This is different from other event types.
                    //We let the old activity expire as its logical end point and spawn a new
                    //activity from this state event.
                    if (lastEventEnd != 0) {
                        previousActivityBlock.endTime = lastEventEnd;
                    }

                    //Reset the values
                    lastEventEnd = 0;
                    haveComplete = false;
                    haveCompleteEnd = 0;
                    tempActivityArray.add(previousActivityBlock);
                    tempActivityStore.remove(ev_camera);
                }

                //New block for activity
                P2PActivity.SingleActivityEvent singleActivityEvent = new P2PActivity.SingleActivityEvent();
                singleActivityEvent.type = ev_sub_type;
                singleActivityEvent.time = ts;
                singleActivityEvent.id = ev_id;

                P2PActivity newActivity = new P2PActivity();
                // The State block reuses the Complete end only when it is nonzero. It is always
                // marked complete and closed at once, and is never stored as the open block.
                newActivity.endTime = haveCompleteEnd != 0 ? haveCompleteEnd : ts;
                newActivity.startTime = ts;
                newActivity.cameraId = ev_camera;
                newActivity.events.add(singleActivityEvent);
                newActivity.eventComplete = true;

                tempActivityArray.add(newActivity);
            }
        }

        Collection<P2PActivity> storeValues = tempActivityStore.values();
        for (P2PActivity eachActivity : storeValues) {
            // Blocks still open at the end are kept only if they span time. A lone trigger with no
            // Complete has end == start and is dropped.
            if (eachActivity.startTime != eachActivity.endTime) {
                tempActivityArray.add(eachActivity);
            }
        }

        //Sort activities according to time, decreasing
        Collections.sort(tempActivityArray, new Comparator<P2PActivity>() {
            @Override
            public int compare(P2PActivity o1, P2PActivity o2) {
                // Same int cast as the multi-camera sort: ordering is only correct while start
                // gaps stay within int range.
                return (int) (o2.startTime - o1.startTime);
            }
        });

        for (P2PActivity eachActivity : tempActivityArray) {
            ArrayList<P2PActivity.SingleActivityEvent> eventsList = eachActivity.events;
            Collections.sort(eventsList, new Comparator<P2PActivity.SingleActivityEvent>() {
                @Override
                public int compare(P2PActivity.SingleActivityEvent ev1, P2PActivity.SingleActivityEvent ev2) {
                    // Inside each activity, events are ordered by rank: person 3, motion or
                    // motion_pir 2, noise 1, anything else 0. Highest goes first, so events.get(0)
                    // is the main event.
                    int t1val = getValueFromEventType(ev1.type);
                    int t2val = getValueFromEventType(ev2.type);
                    return t2val - t1val;
                }
            });
        }

        return tempActivityArray;
    }

    /**
     * This method will sort events from a single camera and convert them into block of activity or single activity events.
     * It will merge all the events together in a single activity block according to their time proximity of each other.
     * This method is better suited when large number of time separated events have to be converted into activity but care
     * should be taken so as not to include every single activity generated by the camera.
     * @param events: Array of events required to convert into single entries or single activity events
     * @param minimumTimeBetweenStartEvents: Required to determine if a block of events should be separated from
     *                                     another block of the same event type. If Event A is followed by A the event,
     *                                     A will be merged into a single activity block if the time interval is within
     *                                     minimumTimeBetweenStartEvents specified. Otherwise they will be broken
     *                                     into separate activities.
     * @return: Array of activities converted from these single events passed.
     */
    public static ArrayList<P2PActivity> sortEventsIntoSingleEventNoiseAndMotionActivities(ArrayList<VueEvent> events, long minimumTimeBetweenStartEvents) {
        HashMap<String, P2PActivity> tempMotionCameraActivities = new HashMap<>();
        HashMap<String, P2PActivity> tempNoiseCameraActivities = new HashMap<>();
        ArrayList<P2PActivity> tempActivityArray = new ArrayList<>();
        long ts = 0;
        String ev_type = "";
        String ev_sub_type = "";
        String ev_camera = "";
        String ev_id = "";
        long minimumNextMotionStartTime = 0;
        long minimumNextNoiseStartTime = 0;

        // Zero means "use the default", so the gap between starts becomes 15.
        if (minimumTimeBetweenStartEvents == 0) {
            minimumTimeBetweenStartEvents = MINIMUM_SINGLE_ACTIVITY_EVENT_TIME;
        }

        /**
         * Reverse iterate through events. Here we look for the following common
         * patterns in the event successions:
         *  1. Event Trigger(NEW) => Event Trigger(NEW)   [New Activity Block]
         *  2. Event Trigger(NEW) => Event Trigger(LAST)  [Last Activity Block extended]
         *  3. Event Trigger(NEW) => Event Complete(NEW)  [New Activity Block]
         *  4. Event Trigger(LAST) => Event Complete(NEW) [Last Activity Block extended]
         *  5. Event Complete(NEW) => Event Trigger(NEW)  [New Activity Block]
         *  6. Event Trigger(NEW) => Event State(NEW)     [New Activity Block]
         */
        for (int i = events.size()-1; i >= 0; i--) {
            VueEvent eachEvent = events.get(i);

            ts = eachEvent.utcTime;
            ev_type = eachEvent.type;
            ev_sub_type = eachEvent.subType;
            ev_camera = eachEvent.cameraId;
            ev_id = eachEvent.id;
            boolean isMotion = ev_sub_type.equals("motion") || ev_sub_type.equals("motion_pir");
            // Motion wins over noise. Only "motion", "motion_pir" and "noise" are tracked; other
            // subtypes fall through and add nothing.
            boolean isNoise = isMotion ? false : ev_sub_type.equals("noise");
            //Get discrete activity pointers that are specific to a single camera and event type.
            P2PActivity tempMotionActivity = isMotion ? tempMotionCameraActivities.get(ev_camera) : null;
            P2PActivity tempNoiseActivity = isNoise ? tempNoiseCameraActivities.get(ev_camera) : null;

            if (ev_type.equals("Event Trigger")) {
                if (isMotion) {
                    //Existing P2PActivity exists even if it was already completed. Here it should be added to the tempActivityArray.
                    if (tempMotionActivity != null) {
                        // A new trigger closes the open block at this trigger's time. The length
                        // is clamped to 15..360. For example, start 100 and ts 105 gives end 115;
                        // start 100 and ts 900 gives end 460.
                        tempMotionActivity.endTime = ts;
                        if (tempMotionActivity.endTime - tempMotionActivity.startTime < MINIMUM_SINGLE_ACTIVITY_EVENT_TIME) {
                            tempMotionActivity.endTime = tempMotionActivity.startTime + MINIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        } else if (tempMotionActivity.endTime - tempMotionActivity.startTime > MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME) {
                            tempMotionActivity.endTime = tempMotionActivity.startTime + MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        }

                        // The next block may not start before start + minimum gap or before the
                        // clamped end. With start 100, gap 15 and end 115, the next block can
                        // start at 115 or later.
                        minimumNextMotionStartTime = Math.max(tempMotionActivity.startTime + minimumTimeBetweenStartEvents, tempMotionActivity.endTime);
                        tempActivityArray.add(tempMotionActivity);
                        tempMotionCameraActivities.remove(ev_camera);
                        tempMotionActivity = null;
                    }

                    // A trigger that falls inside the cool-down closes the previous block but
                    // starts no new one. Later triggers are dropped until ts reaches the limit.
                    // The limit is shared across all cameras.
                    if (ts >= minimumNextMotionStartTime) {
                        P2PActivity.SingleActivityEvent singleActivityEvent = new P2PActivity.SingleActivityEvent();
                        singleActivityEvent.type = ev_sub_type;
                        singleActivityEvent.time = ts;
                        singleActivityEvent.id = ev_id;

                        tempMotionActivity = new P2PActivity();
                        tempMotionActivity.startTime = ts;
                        // A new block gets the 15-unit minimum length by default, in case nothing
                        // ever closes it.
                        tempMotionActivity.endTime = ts + MINIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        tempMotionActivity.cameraId = ev_camera;
                        tempMotionActivity.events.add(singleActivityEvent);
                    }
                } else if (isNoise) {
                    //Existing P2PActivity exists even if it was already completed. Here it should be added to the tempActivityArray.
                    if (tempNoiseActivity != null) {
                        tempNoiseActivity.endTime = ts;
                        if (tempNoiseActivity.endTime - tempNoiseActivity.startTime < MINIMUM_SINGLE_ACTIVITY_EVENT_TIME) {
                            tempNoiseActivity.endTime = tempNoiseActivity.startTime + MINIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        } else if (tempNoiseActivity.endTime - tempNoiseActivity.startTime > MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME) {
                            tempNoiseActivity.endTime = tempNoiseActivity.startTime + MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        }

                        minimumNextNoiseStartTime = Math.max(tempNoiseActivity.startTime + minimumTimeBetweenStartEvents, tempNoiseActivity.endTime);
                        tempActivityArray.add(tempNoiseActivity);
                        tempNoiseCameraActivities.remove(ev_camera);
                        tempNoiseActivity = null;
                    }

                    if (ts >= minimumNextNoiseStartTime) {
                        P2PActivity.SingleActivityEvent singleActivityEvent = new P2PActivity.SingleActivityEvent();
                        singleActivityEvent.type = ev_sub_type;
                        singleActivityEvent.time = ts;
                        singleActivityEvent.id = ev_id;

                        tempNoiseActivity = new P2PActivity();
                        tempNoiseActivity.startTime = ts;
                        tempNoiseActivity.endTime = ts + MINIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        tempNoiseActivity.cameraId = ev_camera;
                        tempNoiseActivity.events.add(singleActivityEvent);
                    }
                }
            } else if (ev_type.equals("Event End") || ev_type.equals("Event Complete")) {
                if (isMotion) {
                    if (tempMotionActivity != null) {
                        P2PActivity.SingleActivityEvent singleActivityEvent = new P2PActivity.SingleActivityEvent();
                        singleActivityEvent.type = ev_sub_type;
                        singleActivityEvent.time = ts;
                        singleActivityEvent.id = ev_id;

                        tempMotionActivity.endTime = ts;
                        if (tempMotionActivity.endTime - tempMotionActivity.startTime < MINIMUM_SINGLE_ACTIVITY_EVENT_TIME) {
                            tempMotionActivity.endTime = tempMotionActivity.startTime + MINIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        } else if (tempMotionActivity.endTime - tempMotionActivity.startTime > MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME) {
                            tempMotionActivity.endTime = tempMotionActivity.startTime + MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        }

                        minimumNextMotionStartTime = Math.max(tempMotionActivity.startTime + minimumTimeBetweenStartEvents, tempMotionActivity.endTime);
                        tempMotionActivity.events.add(singleActivityEvent);
                        tempActivityArray.add(tempMotionActivity);
                        tempMotionCameraActivities.remove(ev_camera);
                        tempMotionActivity = null;
                    }
                } else if (isNoise) {
                    if (tempNoiseActivity != null) {
                        P2PActivity.SingleActivityEvent singleActivityEvent = new P2PActivity.SingleActivityEvent();
                        singleActivityEvent.type = ev_sub_type;
                        singleActivityEvent.time = ts;
                        singleActivityEvent.id = ev_id;

                        tempNoiseActivity.endTime = ts;
                        if (tempNoiseActivity.endTime - tempNoiseActivity.startTime < MINIMUM_SINGLE_ACTIVITY_EVENT_TIME) {
                            tempNoiseActivity.endTime = tempNoiseActivity.startTime + MINIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        } else if (tempNoiseActivity.endTime - tempNoiseActivity.startTime > MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME) {
                            tempNoiseActivity.endTime = tempNoiseActivity.startTime + MAXIMUM_SINGLE_ACTIVITY_EVENT_TIME;
                        }

                        minimumNextNoiseStartTime = Math.max(tempNoiseActivity.startTime + minimumTimeBetweenStartEvents, tempNoiseActivity.endTime);
                        tempNoiseActivity.events.add(singleActivityEvent);
                        tempActivityArray.add(tempNoiseActivity);
                        tempNoiseCameraActivities.remove(ev_camera);
                        tempNoiseActivity = null;
                    }
                }
            }

            // Only a block still open after this step goes back into the per-camera map. Open
            // blocks left at the end of the loop are added to the result after it.
            if (tempMotionActivity != null) {
                tempMotionCameraActivities.put(ev_camera, tempMotionActivity);
            }

            if (tempNoiseActivity != null) {
                tempNoiseCameraActivities.put(ev_camera, tempNoiseActivity);
            }
        }

        // Each camera's last trigger, with no later trigger, End or Complete, keeps its default end.
        tempActivityArray.addAll(tempMotionCameraActivities.values());
        tempActivityArray.addAll(tempNoiseCameraActivities.values());

        //Sort activities according to time, decreasing
        Collections.sort(tempActivityArray, new Comparator<P2PActivity>() {
            @Override
            public int compare(P2PActivity o1, P2PActivity o2) {
                return (int) (o2.startTime - o1.startTime);
            }
        });

        return tempActivityArray;
    }

    private static int getValueFromEventType(String type) {
        return type.equals("person") ? 3 : type.equals("motion")||type.equals("motion_pir") ? 2 : type.equals("noise") ? 1 : 0;
    }

    public static String mainEventIdForActivity(P2PActivity activity) {
        ArrayList<P2PActivity.SingleActivityEvent> events = activity.events;
        // "0" is returned when there are no events. Otherwise it is the first event, which is the
        // highest-ranked one after sortEventsIntoActivities.
        return (events != null && events.size() > 0) ? events.get(0).id : "0";
    }

    public static long activityStartTime(P2PActivity activity) {
        return activity.startTime;
    }

    public static long activityDuration(P2PActivity activity) {
        return activity.endTime - activity.startTime;
    }

    public static ArrayList<P2PActivity.SingleActivityEvent> eventsForActivity(P2PActivity activity) {
        return activity.events;
    }

    public static VueSDKConstants.VueSDKEventType mainEventTypeForActivity(P2PActivity activity) {
        // An empty or null list gives Invalid, so valueFromTypeString is never reached without an
        // event.
        if (activity.events == null || !(activity.events.size() > 0)) {
            return VueSDKConstants.VueSDKEventType.Invalid;
        }
        P2PActivity.SingleActivityEvent event = activity.events.get(0);
        return VueSDKConstants.VueSDKEventType.valueFromTypeString(event.type);
    }
}
