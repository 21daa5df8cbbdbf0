/*
 * Shared IRIs under the "urn:nmx-terms:" prefix. The converter looks up fileName on
 * DataDescriptionOutput, the subject under which the test helper stores every setting.
 */
package ca.syberia.field;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;

public final class PredefinedTokens
{
  private static final String NMX_TERMS = "urn:nmx-terms:";

  public static final IRI NMX_TERMS_DATA_DESCRIPTION_OUTPUT = Values.iri(NMX_TERMS + "DataDescriptionOutput");
  public static final IRI NMX_TERMS_SEED_DATA_RECORD_LENGTH = Values.iri(NMX_TERMS + "seedDataRecordLength");
  public static final IRI NMX_TERMS_SEED_FILE_DURATION = Values.iri(NMX_TERMS + "seedFileDuration");
  public static final IRI NMX_TERMS_FILE_NAME = Values.iri(NMX_TERMS + "fileName");
}
