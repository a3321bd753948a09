/*
 * Tests DraftStore directly against the app's database. Saves must name the current version or
 * fail with IllegalStateException, and the store holds at most 10000 drafts, trashed included.
 * Filters select by kind, favourite or bin, and search treats %, _ and backslash as plain
 * characters. bodies sorts and joins results so comparisons do not depend on order.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DraftStore: version checks, the 10000 cap, filters and literal search. */
@RunWith(RobolectricTestRunner.class)
public class DraftStoreTest {
    /**
     * One store per test instance, closed after each test.
     */
    private final DraftStore store = new DraftStore(RuntimeEnvironment.getApplication());

    @After public void close() { store.close(); }

    private String bodies(String filter, String query) {
        return store.list(filter, query).stream().map(d -> d.body).sorted().collect(Collectors.joining(","));
    }

    @Test public void staleVersionsAreRefused() {
        Draft draft = Drafts.draft("t", "one");
        store.save(draft);
        // get with the upper-cased id still finds the draft, and the copy keeps the version from
        // before the second save.
        Draft stale = store.get(draft.id.toUpperCase());
        draft.body = "two";
        store.save(draft);
        // stale names an older version, so both save and trash reject it.
        assertThrows(IllegalStateException.class, () -> store.save(stale));
        assertThrows(IllegalStateException.class, () -> store.trash(draft.id, stale.updatedAt));
        Draft unknown = Drafts.draft("t", "x");
        unknown.baseUpdatedAt = 0;
        // A draft the store has never seen is refused once baseUpdatedAt is set to 0.
        assertThrows(IllegalStateException.class, () -> store.save(unknown));
        Draft sameId = Drafts.draft("t", "x");
        sameId.id = draft.id;
        // A new draft reusing a stored id is refused rather than overwriting it.
        assertThrows(IllegalStateException.class, () -> store.save(sameId));
        store.trash(draft.id, draft.updatedAt);
        // Trashing changed updatedAt, so the old value fails and restore needs the current one
        // from get.
        assertThrows(IllegalStateException.class, () -> store.restore(draft.id, draft.updatedAt));
        store.restore(draft.id, store.get(draft.id).updatedAt);
        assertEquals("two", bodies(null, null));
    }

    @Test public void atMostTenThousandDraftsInAll() throws Exception {
        List<Draft> many = new ArrayList<>();
        for (int i = 0; i < 10000; i++) many.add(Drafts.draft("", "n" + i));
        many.get(0).deletedAt = 1;
        // Import reports all 10000 but count gives 9999, so count leaves out the trashed one while
        // the limit still counts it.
        assertEquals(10000, store.importJson(DraftBackup.exportJson(many)));
        assertEquals(9999, store.count());
        assertThrows(IllegalArgumentException.class, () -> store.save(Drafts.draft("", "more")));
        // At the limit, both a single save and an import of one more throw, and neither stores
        // anything.
        assertThrows(IllegalArgumentException.class, () -> store.importJson(DraftBackup.exportJson(List.of(Drafts.draft("", "more")))));
        assertEquals(0, store.list(null, "more").size());
    }

    @Test public void filtersAndSearchMatchLiterally() {
        String[][] rows = {{"idea", "50%_off"}, {"draft", "500 off"}, {"draft", "a\\b"}, {"draft", "gone"}, {"draft", "fav"}};
        for (String[] row : rows) {
            Draft draft = Drafts.draft(row[1].equals("fav") ? "收藏 50%" : "", row[1]);
            draft.kind = row[0];
            draft.favorite = row[1].equals("fav");
            draft.deletedAt = row[1].equals("gone") ? 9 : 0;
            store.save(draft);
        }
        assertEquals("50%_off", bodies("idea", null));
        // An empty query behaves like null, and trashed "gone" is excluded from its kind.
        assertEquals("500 off,a\\b,fav", bodies("draft", ""));
        assertEquals("50%_off,500 off,a\\b,fav", bodies("all", null));
        assertEquals("fav", bodies("favorite", null));
        assertEquals("gone", bodies("trash", null));
        assertEquals("50%_off", bodies(null, "50%_"));
        // "50%" also matches fav through its title 收藏 50%, so search covers titles as well as
        // bodies.
        assertEquals("50%_off,fav", bodies(null, "50%"));
        assertEquals("a\\b", bodies(null, "\\"));
        // An unknown filter name is rejected.
        assertThrows(IllegalArgumentException.class, () -> store.list("pinned", null));
    }
}
