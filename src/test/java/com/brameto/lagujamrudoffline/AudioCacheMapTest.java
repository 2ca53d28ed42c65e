/*
 * Tests AudioCacheMap directly on a map of capacity 2: eviction of the eldest entry with its file,
 * merging, file naming, and a save and load round trip. The map's audio_cache directory follows
 * java.io.tmpdir, which each test points at a temporary folder.
 */
package com.brameto.lagujamrudoffline;

import static com.brameto.lagujamrudoffline.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of the audio cache map that the cache service rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final String tmpdir = System.getProperty("java.io.tmpdir");

    private final List<String> deleted = new ArrayList<>();
    private AudioCacheMap map;

    @Before
    public void setUp() {
        // The map places its audio_cache directory under this property, so files land in the
        // temporary folder; tearDown restores it.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // The listener records each removal as "url path result" for the eviction test.
        map = new AudioCacheMap(2, (fromUri, path, result) -> deleted.add(fromUri + " " + path + " " + result));
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Makes url look downloaded: a generated name, the flag set, and an empty file at its path.
     */
    private File downloaded(String url) throws Exception {
        String filename = map.generateFilename(url);
        map.setFilename(url, filename);
        map.setFlag(url, true);
        File file = new File(map.getFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void pastCapacityTheEldestGoesWithItsFile() throws Exception {
        File eldest = downloaded("http://h/a.mp3");
        map.setStatus("http://h/b.mp3", CacheItem.Status.READY);
        // a was added first, then b; touching a again does not renew it, so adding c, the third
        // entry, evicts a, not b.
        map.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        map.setStatus("http://h/c.mp3", CacheItem.Status.READY);
        assertEquals(CacheItem.Status.NONE, map.getStatus("http://h/a.mp3"));
        assertEquals(CacheItem.Status.READY, map.getStatus("http://h/b.mp3"));
        // File deletion is reported later, so the test waits for the listener.
        await(() -> !deleted.isEmpty());
        assertEquals("http://h/a.mp3 " + eldest.getPath() + " true", deleted.get(0));
        assertFalse(eldest.exists());
    }

    @Test
    public void mergeReplacesItemsOfTheSameUrl() {
        AudioCacheMap other = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.ERROR);
        other.setStatus("b", CacheItem.Status.DOWNLOADED);
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.READY, map.getStatus("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("b"));
    }

    @Test
    public void fileNamesComeFromTheUrlAndStayApart() throws Exception {
        File first = downloaded("http://h/x/My%20Song!.mp3");
        // %20 and ! each become one underscore.
        assertEquals("My_Song_.mp3", first.getName());
        assertEquals(new File(folder.getRoot(), "audio_cache/My_Song_.mp3").getPath(), first.getPath());
        assertEquals("file://" + first.getPath(), map.getFileLocation("http://h/x/My%20Song!.mp3"));
        // A second URL with the same file name gets the prefix 1_.
        assertEquals("1_My_Song_.mp3", map.generateFilename("http://other/My%20Song!.mp3"));
        assertEquals("audio", map.generateFilename("http://h/"));
        // An unknown URL has an empty path, not null.
        assertEquals("", map.getFilePath("http://h/unknown.mp3"));
    }

    @Test
    public void theMapComesBackWholeFromItsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        downloaded("http://h/a.mp3");
        map.setProgressAndStatus("http://h/a.mp3", 100, CacheItem.Status.DOWNLOADED);
        map.save(app, "map.cache");
        // A fresh tmpdir before loading shows that the directory comes from the file, not from the
        // property.
        System.setProperty("java.io.tmpdir", folder.newFolder().getPath());
        AudioCacheMap loaded = AudioCacheMap.load(app, "map.cache");
        assertEquals(map.getDirectory(), loaded.getDirectory());
        CacheItem item = loaded.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(100, item.progress);
        assertTrue(loaded.hasFile("http://h/a.mp3"));
        assertEquals(map.getFilePath("http://h/a.mp3"), loaded.getFilePath("http://h/a.mp3"));
    }
}
