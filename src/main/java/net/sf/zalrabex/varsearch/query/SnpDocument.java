package net.sf.zalrabex.varsearch.query;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;

/**
    Wrapper for a document and the SNP ref contained in it.
    Extra stored fields are added to the document and their
    values can be set with {@link #with(String, String)}.
    
**/
public class SnpDocument<S extends SnpRef> {
  
  private final Document document;
  private final S snpRef;
  private final Map<String, StoredField> extraFields;
  
  public SnpDocument(S snpRef, Document doc, String... extraFields) {
    this.snpRef = snpRef;
    this.document = doc;
    this.extraFields = new HashMap<String, StoredField>();
    // Each extra field is added to the given document itself, starting with an empty value.
    if (extraFields != null) {
      for (String ef : extraFields) {
        StoredField f = new StoredField(ef, "");
        document.add(f);
        // The same field object that is in the document is kept here, so with() changes the
        // document's value in place.
        this.extraFields.put(ef, f);
      }
    }
  }
  
  /**
      Get the wrapped snp reference
  **/
  public S ref() {
    return snpRef;
  }
  
  /**
      Get the document wrapped by this instance
  **/
  public Document doc() {
    return document;
  }
  
  /**
      Set the value of one of the extra stored fields. Unknown fields are ignored.
  **/
  public SnpDocument<S> with(String field, String value) {
    StoredField f = extraFields.get(field);
    if (f != null) {
      f.setStringValue(value);
    }
    return this;
  }

}
