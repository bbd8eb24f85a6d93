/*
 * Clears the public flag in an Android resource package's resources.arsc for every resource id
 * listed in an XML file, rewriting the package in place. perform first parses the public elements
 * into a set of numeric ids. It then streams each zip entry into a temporary archive, passing only
 * resources.arsc through process, and finally replaces the package with that archive. process
 * edits a copy of the table bytes and falls back to the original bytes on any exception.
 */
package com.talnolio.jrebel.android.gradle;

import com.talnolio.jrebel.android.gradle.res.ResTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UnflagPublicResourcesTask extends DefaultTask {

  @InputFile
  public File ztPublicXml;
  /**
   * Both input and output, because the task overwrites this file with the rewritten archive.
   */
  @InputFile
  @OutputFile
  public File resourcePackage;

  private static final int BUF_SIZE = 8192;

  @TaskAction
  public void perform() throws IOException {
    // A missing file ends the task quietly instead of failing the build.
    if (ztPublicXml == null || !ztPublicXml.exists()) return;

    if (resourcePackage == null || !resourcePackage.exists()) return;

    final Set<Long> resIds = new HashSet<Long>();

    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // External entities are disabled so parsing never loads outside content into the document.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();

      parser.parse(ztPublicXml, new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          // qName is matched because the default factory is not namespace-aware, so localName may
          // be empty.
          if ("public".equals(qName)) {
            String id = attributes.getValue("id");

            if (id == null || id.length() == 0) {
              return;
            }

            // Ids are hex with an optional prefix, e.g. "0x7f010000" becomes "7f010000" and parses
            // to 2130771968.
            if (id.startsWith("0x")) {
              id = id.substring(2);
            }

            resIds.add(Long.valueOf(id, 16));
          }
        }
      });
    } catch (SAXException saxe) {
      throw new IOException(saxe);
    } catch (ParserConfigurationException e) {
      throw new IOException(e);
    }

    // With no ids there is nothing to clear, so the package is left untouched.
    if (resIds.isEmpty()) return;

    File newOut = File.createTempFile("jr-android", "resources");
    try {
      ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(resourcePackage), BUF_SIZE));
      try {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(newOut), BUF_SIZE));
        try {
          ZipEntry inEntry;
          while ((inEntry = in.getNextEntry()) != null) {
            ZipEntry outEntry = new ZipEntry(inEntry.getName());
            outEntry.setMethod(inEntry.getMethod());
            // ZipOutputStream needs the size and CRC of a STORED entry before its data is written,
            // so they are carried over from the input.
            if (inEntry.getMethod() == ZipEntry.STORED) {
              outEntry.setSize(inEntry.getSize());
              outEntry.setCrc(inEntry.getCrc());
            }

            // Process resources.arsc
            byte[] entryBytes;

            if ("resources.arsc".equals(inEntry.getName())) {
              // Read the entire contents of the resources.arsc file
              if (inEntry.getSize() > Integer.MAX_VALUE) {
                // The entry is buffered whole in a byte array, whose length is an int.
                throw new IOException(inEntry.getName() + " is too large (" + inEntry.getSize() + ") bytes");
              }
              // getSize is -1 when the local header does not record it; the buffer then starts at
              // BUF_SIZE and grows.
              ByteArrayOutputStream baos = new ByteArrayOutputStream(inEntry.getSize() < 0 ? BUF_SIZE : (int)inEntry.getSize());
              // Reading from the ZipInputStream stops at the end of the current entry.
              IOUtils.copy(in, baos);

              entryBytes = baos.toByteArray();
              // Modify its contents
              entryBytes = process(entryBytes, resIds);

              // Update the CRC32 checksum for the modified contents
              CRC32 crc = new CRC32();
              // The CRC must match the bytes written. The STORED size copied earlier stays valid
              // because process returns an array of the same length.
              crc.update(entryBytes);
              outEntry.setCrc(crc.getValue());

              ByteArrayInputStream bais = new ByteArrayInputStream(entryBytes);
              out.putNextEntry(outEntry);
              IOUtils.copy(bais, out);
            } else {
              out.putNextEntry(outEntry);
              IOUtils.copy(in, out);
            }
          }
        } finally {
          // Both streams are closed before the swap so the temporary archive is complete when it
          // replaces the package.
          out.close();
        }
      } finally {
        in.close();
      }

      // The package is deleted first because FileUtils.moveFile refuses an existing destination.
      if (!resourcePackage.delete()) {
        throw new IOException("Could not delete " + resourcePackage + ". File permission problem?");
      }

      FileUtils.moveFile(newOut, resourcePackage);
    } finally {
      // After a successful move the temporary file is gone, so this only cleans up when an earlier
      // step threw.
      FileUtils.deleteQuietly(newOut);
    }
  }


  /**
   * Applies ResTable.unsetPublicFlags to a copy, so the untouched input can be returned and the
   * failure logged as a warning if it throws.
   */
  private byte[] process(byte[] resourceTableBytes, Set<Long> resIds) {
    try {
      byte[] processed = new byte[resourceTableBytes.length];
      System.arraycopy(resourceTableBytes, 0, processed, 0, resourceTableBytes.length); // copy as backup if anything goes wrong

      ResTable table = new ResTable(processed);
      table.unsetPublicFlags(resIds);

      return processed;
    } catch (Exception e) {
      getLogger().warn("Resource post-processing failed. Please report this to support@plugin-vendor.example.", e);

      // Restore vanilla version
      return resourceTableBytes;
    }
  }
}
