package com.talnolio.jrebel.android.gradle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fixtures: all.ap_ and some.ap_ are `aapt package -M AndroidManifest.xml -S res -F` of the same colors x, y and
 * strings a, b, c (a, b also in values-de), with res/values/public.xml making all public, or all but color x and
 * string a; broken.ap_ is all.ap_ with its resources.arsc cut at 600 bytes; streamed.ap_ is all.ap_ put again by
 * `zip -fd`, so its entries are deflated and their sizes follow the data.
 */
public class UnflagPublicResourcesTaskTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void unflagsListedIds() throws IOException {
    // Ids with and without the 0x prefix must both be read, and the empty one passed over, for the
    // result to match some.ap_.
    final String publicXml = "<resources><public id=\"0x7f030000\"/><public id=\"7f020000\"/><public id=\"\"/></resources>";
    UnflagPublicResourcesTask task = task("all.ap_", publicXml);
    task.perform();
    // Entries compare by uncompressed content, so the compression need not match.
    assertEquals(entries("some.ap_"), entries(task.resourcePackage));

    // a package the task wrote is read again
    task.perform();
    // Clearing flags that are already clear must change nothing.
    assertEquals(entries("some.ap_"), entries(task.resourcePackage));

    // a table whose local header does not carry its size
    task = task("streamed.ap_", publicXml);
    task.perform();
    assertEquals(entries("some.ap_"), entries(task.resourcePackage));
  }

  @Test
  public void keepsTableThatCannotBeProcessed() throws IOException {
    UnflagPublicResourcesTask task = task("broken.ap_", "<resources><public id=\"0x7f020000\"/></resources>");
    // The cut table cannot be walked, so perform must not throw and must leave the package as it
    // was.
    task.perform();
    assertEquals(entries("broken.ap_"), entries(task.resourcePackage));
  }

  private UnflagPublicResourcesTask task(String resourcePackage, String publicXml) throws IOException {
    // A fresh folder per call keeps two tasks in one test from sharing files.
    Project project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build();
    UnflagPublicResourcesTask task = project.getTasks().create("unflagPublicResources", UnflagPublicResourcesTask.class);
    task.ztPublicXml = new File(project.getProjectDir(), "public.xml");
    FileUtils.writeStringToFile(task.ztPublicXml, publicXml, "UTF-8");
    task.resourcePackage = new File(project.getProjectDir(), "resources.ap_");
    // The task edits this copy, not the fixture.
    FileUtils.copyURLToFile(getClass().getResource("/" + resourcePackage), task.resourcePackage);
    return task;
  }

  private Map<String, String> entries(String resource) throws IOException {
    return entries(getClass().getResourceAsStream("/" + resource));
  }

  private static Map<String, String> entries(File file) throws IOException {
    return entries(FileUtils.openInputStream(file));
  }

  private static Map<String, String> entries(InputStream stream) throws IOException {
    Map<String, String> entries = new HashMap<String, String>();
    ZipInputStream in = new ZipInputStream(stream);
    try {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        // byte[] equals compares identity, so the content is kept as text; this also makes
        // failures readable.
        entries.put(entry.getName(), Arrays.toString(IOUtils.toByteArray(in)));
      }
    } finally {
      in.close();
    }
    return entries;
  }
}
