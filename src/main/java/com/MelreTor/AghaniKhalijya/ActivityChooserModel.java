/*
 * Keeps one shared model per history file name, holding the activities an intent resolves to and a
 * list of timestamped, weighted choice records. get() creates or reuses the model and, while
 * readPending and historyChanged are both set, queues a LoadHistoryTask on a single background
 * executor. chooseActivity and setDefaultActivityWeight add records. Each added record trims the
 * history, queues a PersistHistoryTask and passes the activity list with a read-only history view
 * to the callback before observers are notified. Per-model state is guarded by instanceLock, and
 * the registry by sRegistryLock.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable {
	// constants
	static final String LOG_TAG = ActivityChooserModel.class.getSimpleName();

	// class fields
	private static final Object sRegistryLock = new Object();	
	/**
	 * Keyed by the name as passed to get, not by the ".xml" form, so repeated calls with one name
	 * share one model.
	 */
	private static final Map sRegistries = new HashMap();	
	/**
	 * A single thread runs load and persist tasks one at a time, in the order they were queued.
	 */
	private static final Executor sExecutor = Executors.newSingleThreadExecutor();

	// instance fields
	final Object instanceLock = new Object();
	private final List activities = new ArrayList();
	final List historyRecords = new ArrayList();
	/**
	 * Receives the activities and history in persistHistory; it starts as a PackageScoreRanker
	 * bound to this model.
	 */
	private ListsCallback historyCallback = new PackageScoreRanker(this, (byte)0);
	final Context context;
	final String historyFile;
	private Intent intent;
	/**
	 * Upper bound on history records; pruneHistory drops the oldest beyond it.
	 */
	private int historyLimit = 50;
	private OnChooseListener chooseListener;
	/**
	 * Together with historyChanged this gates the load in get; addHistoryRecord sets it back to
	 * true after queuing a persist.
	 */
	private boolean readPending = true;
	/**
	 * Must be true before a record can be added, or addHistoryRecord throws; only get sets it.
	 */
	private boolean historyLoaded = false;
	boolean historyChanged = true;
	final Handler handler = new Handler();

	// static methods
	public static ActivityChooserModel get(Context context, String historyFileName) {
		// The registry lock covers both lookup and insert, so two callers racing on a new name
		// still get the same instance.
		synchronized (sRegistryLock) {
			ActivityChooserModel dataModel = (ActivityChooserModel) sRegistries.get(historyFileName);
			if (dataModel == null) {
				dataModel = new ActivityChooserModel(context, historyFileName);
				sRegistries.put(historyFileName, dataModel);
			}
			synchronized (dataModel.instanceLock) {
				// Both flags start true, so the first get queues a load. After addHistoryRecord
				// queues a persist it clears historyChanged, so later gets skip the load.
				if (dataModel.readPending && dataModel.historyChanged) {
					dataModel.readPending = false;
					dataModel.historyLoaded = true;
					// With an empty file name nothing is read, and the model works from memory
					// only.
					if (!TextUtils.isEmpty(dataModel.historyFile)) {
						sExecutor.execute(new LoadHistoryTask(dataModel, (byte) 0));
					}
				}
			}
			return dataModel;
		}
	}

	// constructors
	private ActivityChooserModel(Context context, String historyFileName) {
		// Holds the application context, because the model stays reachable from the static
		// registry.
		this.context = context.getApplicationContext();
		// Example: "history" becomes "history.xml", "a.xml" is kept as it is, and a null or empty
		// name is stored unchanged.
		if ((!TextUtils.isEmpty(historyFileName)) && !historyFileName.endsWith(".xml")) {
			this.historyFile = historyFileName + ".xml";
		} else {
			this.historyFile = historyFileName;
		}
	}

	// instance methods
	private boolean addHistoryRecord(ActivityTimeWeight record) {
		synchronized (instanceLock) {
			// ArrayList.add returns true here, so the branch below runs on every call.
			boolean changed = historyRecords.add(record);
			if (changed) {
				historyChanged = true;
				// Trims before persisting and reporting, so neither ever sees more than
				// historyLimit records.
				pruneHistory();
				synchronized (instanceLock) {
					// Refuses records until get has marked the history as loaded.
					if (!historyLoaded) {
						throw new IllegalStateException("No preceding call to #readHistoricalData");
					}
					// Clearing the flag before queuing means one persist task per change;
					// readPending lets get load again later.
					if (historyChanged) {
						historyChanged = false;
						readPending = true;
						if (!TextUtils.isEmpty(historyFile)) {
							sExecutor.execute(new PersistHistoryTask(this, (byte) 0));
						}
					}
				}
				persistHistory();
			}
			return changed;
		}
	}

	final void persistHistory() {
		synchronized (instanceLock) {
			// Skipped when there is no callback or no resolved activity, so observers are not
			// notified for an empty list.
			if ((historyCallback) != null && (!activities.isEmpty())) {
				ListsCallback currCallback = historyCallback;
				Intent currIntent = intent;
				// The history goes out read-only, while the activity list is passed as the live
				// list.
				currCallback.onListsLoaded(activities, Collections.unmodifiableList(historyRecords));
				notifyChanged();
			}
		}
	}

	final void pruneHistory() {
		// Example: with limit 50 and 53 records, diff is 3, so index 0 is removed three times.
		// Records are appended, so these are the three oldest.
		int diff = historyRecords.size() - historyLimit;
		if (diff <= 0) {
			return;
		}
		List histList = historyRecords;
		historyChanged = true;
		for (int i = 0; i < diff; i++) {
			histList.remove(0);
		}
	}

	public final int getActivityCount() {
		synchronized (instanceLock) {
			return activities.size();
		}
	}

	public final int getActivityIndex(ResolveInfo activity) {
		List activityList = activities;
		int activityCount = activityList.size();
		// Matches by reference, so only the exact ResolveInfo object held by this model is found;
		// any other object gives -1.
		for (int i = 0; i < activityCount; i++) {
			WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) activityList.get(i);
			if (weightedResolveInfo.resolveInfo == activity) {
				return i;
			}
		}
		return -1;
	}

	public final ResolveInfo getActivity(int index) {
		synchronized (instanceLock) {
			return ((WeightedResolveInfo) activities.get(index)).resolveInfo;
		}
	}

	public final void setIntent(Intent intent) {
		synchronized (instanceLock) {
			// Passing the same Intent object again does nothing; a different one clears the list
			// and queries the package manager again.
			if (this.intent != intent) {
				this.intent = intent;
				activities.clear();
				if (this.intent != null) {
					List queryList = context.getPackageManager().queryIntentActivities(intent, 0);
					int size = queryList.size();
					for (int i = 0; i < size; i++) {
						ResolveInfo resolveInfo = (ResolveInfo) queryList.get(i);
						activities.add(new WeightedResolveInfo(this, resolveInfo));
					}
					// persistHistory notifies observers only when the list is non-empty; with a
					// null intent the list is empty, so observers are notified directly.
					persistHistory();
				} else {
					notifyChanged();
				}
			}
		}
	}

	public final void setOnChooseListener(OnChooseListener OnChooseListener) {
		this.chooseListener = OnChooseListener;
	}

	/**
	 * Copies the current intent and makes it explicit for the chosen component. A listener
	 * returning true cancels the choice: null is returned and nothing is recorded.
	 */
	public final Intent chooseActivity(int index) {
		WeightedResolveInfo category = (WeightedResolveInfo) activities.get(index);
		ComponentName componentAct = new ComponentName(category.resolveInfo.activityInfo.packageName, category.resolveInfo.activityInfo.name);
		Intent choiceIntent = new Intent(intent);
		choiceIntent.setComponent(componentAct);
		if (chooseListener != null) {
			Intent choiceintent = new Intent(choiceIntent);
			if (chooseListener.onChooseActivity())
				return null;
		}
		// Each plain choice is recorded with weight 1 and the current time.
		ActivityTimeWeight historyRecord = new ActivityTimeWeight(componentAct, System.currentTimeMillis(), 1f);
		addHistoryRecord(historyRecord);
		return choiceIntent;
	}

	public final ResolveInfo getDefaultActivity() {
		synchronized (instanceLock) {
			if (!activities.isEmpty()) {
				return ((WeightedResolveInfo) activities.get(0)).resolveInfo;
			}
		}
		return null;
	}

	public final void setDefaultActivityWeight(int weightage) {
		WeightedResolveInfo inputWeight = (WeightedResolveInfo) activities.get(weightage);
		WeightedResolveInfo defaultWeight = (WeightedResolveInfo) activities.get(0);
		// Example: the first activity has weight 10 and the picked one has weight 3, so the record
		// gets 10 - 3 + 5 = 12.
		float modifiedWeight = (defaultWeight != null) ? (defaultWeight.weight - inputWeight.weight + 5f) : 1f;
		ComponentName compact = new ComponentName(inputWeight.resolveInfo.activityInfo.packageName, inputWeight.resolveInfo.activityInfo.name);
		ActivityTimeWeight historyRec = new ActivityTimeWeight(compact, System.currentTimeMillis(), modifiedWeight);
		addHistoryRecord(historyRec);
	}
}
