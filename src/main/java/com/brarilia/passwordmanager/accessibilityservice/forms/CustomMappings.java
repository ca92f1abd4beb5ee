/*
 * Keeps an in-memory index of form mappings per domain. Each mapping lists the fields a form is
 * expected to have and the data type to give each field, plus a form type. The index is filled
 * lazily from a bundled JSON resource and then from server mappings that MappingStore keeps in
 * SharedPreferences. applyCustomMapping checks a FormInfo against its domain's mappings and, on a
 * full match, writes the data types and form type back onto it. saveServerMappings replaces the
 * server-sourced entries in both the index and the persisted store. getMappingsJson reads the
 * stored server mappings directly and does not touch the index.
 */
package com.brarilia.passwordmanager.accessibilityservice.forms;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.accessibilityservice.helpers.MappingStore;
import com.brarilia.passwordmanager.backend.models.mapping.FormModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomMappings {

    private static final String TAG = "CustomMappings";

    /**
     * Each FormMapping carries its source so removeBySource can drop server entries before a
     * resave while the static ones stay.
     */
    private enum SOURCE {STATIC, SERVER}

    /**
     * One expected form field. signature is compared with the field's identifier, name or
     * description, and label with its name or description. A null dataType leaves the field's
     * current type unchanged.
     */
    public static final class FieldMapping {
        String signature;
        String label;
        String dataType;
    }

    /**
     * signature identifies the mapping within its domain, and addMapping uses it to replace an
     * older entry. fields are ordered and are matched by position.
     */
    public static final class FormMapping {
        String signature;
        String formType;
        SOURCE source;
        ArrayList<FieldMapping> fields;
    }

    /**
     * Keyed by the domain string exactly as it appears in the resource keys, the store keys or
     * FormModel.getDomain(). applyCustomMapping looks it up with form.domain using exact equality.
     */
    static HashMap<String, ArrayList<FormMapping>> mappingsByDomain = new HashMap<String, ArrayList<FormMapping>>();

    private static boolean loaded;//flag if was already loaded

    /**
     * Load static and server mappings
     */
    private static void loadMappings() {
        if (loaded) return;
        // The flag is set before any parsing, so a failure below is never retried on a later call.
        loaded = true;//set loaded

        //load static mappings
        String content = MappingStore.readRawResource(R.raw.mappings);

        try {
            // The resource is a JSON object whose keys are domains and whose values are arrays of
            // form-mapping objects.
            JSONObject document = new JSONObject(content);

            //loop all domains
            for (Iterator<String> it = document.keys(); it.hasNext(); ) {
                String domain = it.next();

                JSONArray forms = document.getJSONArray(domain);

                // loop forms for this domain
                for (int count = 0; count < forms.length(); count++) {
                    JSONObject mapping = forms.getJSONObject(count);
                    FormMapping formMapping = parseFormMapping(mapping, SOURCE.STATIC);

                    // parseFormMapping returns null for entries that lack fields or formType;
                    // those entries are skipped.
                    if (formMapping == null) continue;
                    addMapping(domain, formMapping);
                }
            }
        } catch (JSONException e) {
            // A malformed static resource ends the load here. Because loaded is already true, the
            // server mappings below are not added by this call or any later one.
            return;
        }

        PManagerApplication application = PManagerApplication.getInstance();
        String masterKey = application.getString(R.string.server_mappings);

        //check server mappings store version
        String key = masterKey + ".version";
        // The version marker lives in the "common" preferences. Any value other than "v2",
        // including the empty default on a first run, clears the preferences file named by
        // masterKey and then writes "v2".
        String serverVersion = PManagerApplication.getInstance().getSharedPreferences("common", 0).getString(key, "");
        if (!serverVersion.equals("v2")) {
            //reset the server mappings store and save the new version
            SharedPreferences.Editor editor = application.getSharedPreferences(masterKey, 0).edit();
            editor.clear();
            editor.apply();

            key = masterKey + ".version";
            editor = PManagerApplication.getInstance().getSharedPreferences("common", 0).edit();
            editor.putString(key, "v2");
            editor.apply();
        }

        //get all server mappings from MappingStore
        Map<String, ?> stored = MappingStore.getAllServerMappings();
        for (String domain : stored.keySet()) {
            // Each stored value is treated as a set of JSON strings, one per form mapping. An
            // entry that fails to parse is skipped by the empty catch.
            Set<String> set = (Set<String>) (stored.get(domain));

            for (String s : set) {
                try {
                    JSONObject mapping = new JSONObject(s);
                    FormMapping formMapping = parseFormMapping(mapping, SOURCE.SERVER);
                    if (formMapping == null) continue;
                    addMapping(domain, formMapping);
                } catch (JSONException ex) {
                }
            }
        }
    }

    /**
     * Returns "" for an empty filter. Otherwise it takes the first stored domain, in keySet order,
     * that ends with domainFilters; for example, the filter "example.com" matches
     * "login.example.com". That domain's mappings are returned as one JSON object keyed by each
     * mapping's signature, and the result is "{}" when no domain matches.
     */
    static public String getMappingsJson(String domainFilters) {
        if (TextUtils.isEmpty(domainFilters)) {
            return "";
        }

        JSONObject document = new JSONObject();

        Map<String, ?> stored = MappingStore.getAllServerMappings();

        for (String domain : stored.keySet()) {
            if (TextUtils.isEmpty(domain) || !domain.endsWith(domainFilters)) {
                continue;
            }
            Set<String> set = (Set<String>) (stored.get(domain));

            for (String v : set) {
                try {
                    JSONObject m = new JSONObject(v);
                    // A mapping with the same signature as an earlier one overwrites it. An entry
                    // without a signature throws and is skipped.
                    document.put(m.getString("signature"), m);

                } catch (JSONException e) {
                    continue;
                }
            }
            // Stops after the first matching domain, so at most one domain's mappings are
            // exported.
            break;
        }

        return document.toString();
    }

    static public void saveServerMappings(ArrayList<FormModel> mappings) {
        Gson gson = new Gson();

        // Makes sure the index is populated before its server entries are replaced.
        loadMappings();

        try {
            removeBySource(SOURCE.SERVER);
            SharedPreferences mappingStore = MappingStore.getServerMappingsPreferences();
            SharedPreferences.Editor editor = mappingStore.edit();
            // clear() on the same editor wipes the old entries when apply runs, so the store ends
            // up holding only this batch.
            editor.clear();
            Map<String, Set<String>> pendingByDomain = new HashMap<String, Set<String>>();
            for (int i = 0; i < mappings.size(); i++) {
                FormModel model = mappings.get(i);
                // The model is serialized with Gson and re-parsed, so it goes through the same
                // parser as static and stored entries. The stored string is this JSON.
                String j = gson.toJson(model);
                JSONObject json = new JSONObject(j);
                String domain = model.getDomain();

                FormMapping mapping;
                try {
                    mapping = parseFormMapping(json, SOURCE.SERVER);
                } catch (JSONException ex) {
                    // A model whose JSON lacks a form or field signature is skipped. A
                    // JSONException thrown outside this inner try ends the whole loop instead, and
                    // apply is then never reached.
                    continue;
                }

                if (mapping != null) {
                    addMapping(domain, mapping);
                    //Add mapping to store
                    Set<String> domainMappings = pendingByDomain.get(domain);
                    if (domainMappings == null) {
                        domainMappings = new HashSet<String>();
                        pendingByDomain.put(domain, domainMappings);
                    }
                    domainMappings.add(json.toString());
                    // The domain's whole set is put again as a fresh copy after each add, so the
                    // last put for a domain holds all of its mappings.
                    editor.putStringSet(domain, new HashSet<String>(domainMappings));
                }
            }
            editor.apply();
        } catch (JSONException e) {
        }
    }

    /**
     * Mappings are tried in list order, and the first one whose every field matches is applied.
     */
    public static void applyCustomMapping(FormInfo form) {
        loadMappings();

        //Check if we have any mappings for this domain
        if (mappingsByDomain.containsKey(form.domain)) {
            //Check each mapping if it applies to this form
            for (FormMapping mapping : mappingsByDomain.get(form.domain)) {
                // Field counts must be equal because the i-th form field is compared only with the
                // i-th mapping field.
                if (mapping.fields.size() != form.fields.size()) continue;

                // rem counts the positions still unmatched. At each position the signature is
                // tried against identifier, name and description, then the label against name and
                // description, and the first hit records that field's dataType. Example: with two
                // fields where field 0 matches by name and field 1 matches nothing, rem ends at 1
                // and the mapping is rejected.
                int rem = mapping.fields.size();
                ArrayList<String> dataTypes = new ArrayList<String>();
                for (int i = 0; i < mapping.fields.size(); i++) {
                    FormField f = form.fields.get(i);
                    FieldMapping m = mapping.fields.get(i);
                    if (m.signature != null) {
                        if (f.identifier != null && m.signature.equals(f.identifier)) {
                            rem--;
                            dataTypes.add(m.dataType);
                            continue;
                        }
                        if (f.name != null && m.signature.equals(f.name)) {
                            rem--;
                            dataTypes.add(m.dataType);
                            continue;
                        }
                        if (f.description != null && m.signature.equals(f.description)) {
                            rem--;
                            dataTypes.add(m.dataType);
                            continue;
                        }
                    }

                    if (m.label != null) {
                        if (f.name != null && m.label.equals(f.name)) {
                            rem--;
                            dataTypes.add(m.dataType);
                            continue;
                        }
                        if (f.description != null && m.label.equals(f.description)) {
                            rem--;
                            dataTypes.add(m.dataType);
                            continue;
                        }
                    }
                }

                // rem of zero means every position matched, so dataTypes holds one entry per form
                // field in the same order.
                if (rem == 0) {
                    int i = 0;
                    for (FormField field : form.fields) {
                        String type = dataTypes.get(i);
                        // A mapping field without a dataType leaves that form field's type as it
                        // was.
                        if (type != null) {
                            field.setDataType(type);
                        }
                        i++;
                    }
                    form.formType = mapping.formType;
                    break;
                }
            }
        }
    }


    /**
     * Replaces at most one entry with the same signature, then appends the new one. A replaced
     * mapping therefore moves to the end of the list, which changes the order applyCustomMapping
     * tries them in. Server mappings are added after static ones, so a server mapping overrides a
     * static mapping that shares its signature.
     */
    private static void addMapping(String domain, FormMapping formMapping) {
        //Check if we have any registered mappings for this domain
        if (mappingsByDomain.containsKey(domain)) {
            //remove any previous version
            ArrayList<FormMapping> mappings = mappingsByDomain.get(domain);
            for (FormMapping m : mappings) {
                if (m.signature.equals(formMapping.signature)) {
                    mappings.remove(m);
                    // Leaving the loop right after remove keeps the for-each iterator from being
                    // advanced over the modified list.
                    break;
                }
            }
        }
        else
        {
            //map not found, create a new one
            mappingsByDomain.put(domain, new ArrayList<FormMapping>());
        }
        //add the new mapping
        mappingsByDomain.get(domain).add(formMapping);
    }

    /**
     * label and dataType are optional. A missing form or field signature, or a value of the wrong
     * type, throws JSONException to the caller.
     */
    private static FormMapping parseFormMapping(JSONObject mapping, SOURCE source) throws JSONException {
        if (!mapping.has("fields") || !mapping.has("formType")) return null;
        FormMapping formMapping = new FormMapping();
        formMapping.signature = mapping.getString("signature");
        formMapping.formType = mapping.getString("formType");
        formMapping.source = source;
        formMapping.fields = new ArrayList<FieldMapping>();

        JSONArray fields = mapping.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject m = fields.getJSONObject(i);
            FieldMapping fieldMapping = new FieldMapping();
            fieldMapping.signature = m.getString("signature");
            if (m.has("label")) {
                fieldMapping.label = m.getString("label");
            }
            if (m.has("dataType")) {
                fieldMapping.dataType = m.getString("dataType");
            }
            formMapping.fields.add(fieldMapping);
        }
        return formMapping;
    }

    /**
     * Domains whose lists become empty stay in the map with an empty list.
     */
    private static void removeBySource(SOURCE source) {
        for (String domain : mappingsByDomain.keySet()) {
            ArrayList<FormMapping> mappings = mappingsByDomain.get(domain);

            for (int i = 0; i < mappings.size(); i++) {
                FormMapping mapping = mappings.get(i);
                if (mapping.source == source) {
                    mappings.remove(mapping);
                    // Stepping back one index re-checks the element that shifted into the removed
                    // slot.
                    i--;
                }
            }
        }
    }
}
