/*
 * A LinkedHashMap<String,V> that lets one canonical key (a string without '#') hold up to three
 * values, storing the extras under derived keys. keysByPair indexes which stored keys belong to
 * each base. Canonical lookups go through indexedKeys, which checks the cached index against the
 * real entries and rebuilds it by probing when it is stale. Non-canonical keys behave like plain
 * map keys apart from being indexed. valuesFor and removeAll act on every value of a base at once.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import me.evrilor.opvp.classic.ConcatCompat;

public final class MultiGoalMap<V> extends LinkedHashMap<String, V> {
    public static final long serialVersionUID = 1L; public static final int MAX_GOALS=3;
    /**
     * Transient, so it is null after deserialization; every method that touches it calls
     * ensureIndex first.
     */
    public transient Map<String, LinkedHashSet<String>> keysByPair=new HashMap<>();
    public static boolean canonical(Object key){ return key instanceof String && ((String)key).indexOf('#')<0; }
    /**
     * The base is everything before the first '#', or the whole key when there is none.
     */
    public static String baseOf(String key){ int hash=key.indexOf('#'); return hash<0?key:key.substring(0,hash); }
    public void ensureIndex(){ if(keysByPair==null) keysByPair=new HashMap<>(); }
    /**
     * Trusts the cached set only if every key in it still exists and shares the base. Otherwise it
     * rebuilds by probing the base key and then the derived keys for n=2 and 3, in that order. An
     * empty result drops the base from the index but still returns the empty set.
     */
    public LinkedHashSet<String> indexedKeys(String base){ ensureIndex(); LinkedHashSet<String> existing=keysByPair.get(base); boolean rebuild=existing==null; if(!rebuild) for(String key:existing) if(!super.containsKey(key)||!baseOf(key).equals(base)){rebuild=true;break;} if(rebuild){ existing=new LinkedHashSet<>(); if(super.containsKey(base)) existing.add(base); for(int n=2;n<=MAX_GOALS;n++){ String key=ConcatCompat.c167(base,n); if(super.containsKey(key)) existing.add(key);} if(existing.isEmpty()) keysByPair.remove(base); else keysByPair.put(base,existing);} return existing; }
    public void index(String key){ ensureIndex(); String base=baseOf(key); keysByPair.computeIfAbsent(base,k->new LinkedHashSet<>()).add(key); }
    public void unindex(String key){ ensureIndex(); String base=baseOf(key); LinkedHashSet<String> set=keysByPair.get(base); if(set==null) return; set.remove(key); if(set.isEmpty()) keysByPair.remove(base); }
    public int countFor(String base){ return indexedKeys(base).size(); }
    /**
     * For a canonical key this answers whether all three slots are taken: after one put("a",x) it
     * returns false, and after three puts it returns true.
     */
    @Override public boolean containsKey(Object key){ return canonical(key)?countFor((String)key)>=MAX_GOALS:super.containsKey(key); }
    /**
     * The base entry wins; otherwise the first indexed key present is used, returning a stored
     * null as is.
     */
    @Override public V get(Object key){ if(!canonical(key)) return super.get(key); String base=(String)key; if(super.containsKey(base)) return super.get(base); for(String stored:indexedKeys(base)){ V value=super.get(stored); if(value!=null||super.containsKey(stored)) return value; } return null; }
    /**
     * A canonical key fills the base slot first, then the first free derived key for n=2, then 3.
     * When all three are taken the value goes under the key ConcatCompat.c169 builds. The return
     * value is the previous value at the chosen slot.
     */
    @Override public V put(String key, V value){ if(!canonical(key)){ V old=super.put(key,value); index(key); return old; } String stored=key; if(super.containsKey(stored)){ stored=null; for(int n=2;n<=MAX_GOALS;n++){ String candidate=ConcatCompat.c168(key,n); if(!super.containsKey(candidate)){stored=candidate;break;} } if(stored==null) stored=ConcatCompat.c169(key); } V old=super.put(stored,value); index(stored); return old; }
    /**
     * Goes through put so every entry is slotted and indexed.
     */
    @Override public void putAll(Map<? extends String,? extends V> other){ for(Map.Entry<? extends String,? extends V> entry:other.entrySet()) put(entry.getKey(),entry.getValue()); }
    /**
     * Removes only the exact key and leaves sibling slots, so a later get on the base may return a
     * derived value.
     */
    @Override public V remove(Object key){ V old=super.remove(key); if(key instanceof String) unindex((String)key); return old; }
    /**
     * Returns the value under the base key, read before removal; it is null when the base slot was
     * empty, even if derived slots held values.
     */
    public V removeAll(String base){ V first=super.get(base); ArrayList<String> keys=new ArrayList<>(indexedKeys(base)); for(String key:keys){ super.remove(key); unindex(key); } return first; }
    /**
     * indexedKeys is called only to refresh the index; values come back in order: base, then n=2,
     * then n=3.
     */
    public List<V> valuesFor(String base){ if(base==null) return Collections.emptyList(); indexedKeys(base); List<V> values=new ArrayList<>(MAX_GOALS); if(super.containsKey(base)) values.add(super.get(base)); for(int n=2;n<=MAX_GOALS;n++){ String key=ConcatCompat.c170(base,n); if(super.containsKey(key)) values.add(super.get(key)); } return values; }
    @Override public void clear(){ super.clear(); ensureIndex(); keysByPair.clear(); }
}
