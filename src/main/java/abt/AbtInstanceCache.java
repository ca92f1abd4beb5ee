/*
 * Keeps one AbTesting object per namespace string, built from the shared context and experiment
 * store, so repeated requests for a namespace return the same object.
 */
package abt;

import android.content.Context;

import androidx.annotation.GuardedBy;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import abtesting.AbTesting;
import experiments.ExperimentStore;

public class AbtInstanceCache {

        @GuardedBy("this")
        public final Map<String, AbTesting> instances = new HashMap<>();

        public final Context context;

        public final ExperimentStore experimentStore;

        @VisibleForTesting(otherwise = 3)
        public AbtInstanceCache(Context context, ExperimentStore experimentStore) {
            this.context = context;
            this.experimentStore = experimentStore;
        }

        @VisibleForTesting
        public AbTesting createInstance(String namespace) {
            return new AbTesting(context, experimentStore, namespace);
        }

        /**
         * Synchronized so that two threads asking for the same new namespace cannot each create an
         * instance, and so the map is only read or written under this lock.
         */
        public synchronized AbTesting getInstance(String namespace) {
            if (!instances.containsKey(namespace)) {
                instances.put(namespace, createInstance(namespace));
            }
            return instances.get(namespace);
        }
    }
