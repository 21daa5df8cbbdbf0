package ca.syberia.field;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

public class MetaBundle
{
  private final Model m_model;

  public MetaBundle(Model model)
  {
    m_model = model;
  }

  /**
   * The object of the first such statement: a numeric literal as an NmxNumber, another literal as
   * its String, or null when there is none.
   */
  public Object getObjectWithSubjectPredicate(Resource subject, IRI predicate)
  {
    for (Statement statement : m_model.filter(subject, predicate, null))
    {
      Value object = statement.getObject();

      if (!(object instanceof Literal))
      {
        return object;
      }

      Literal literal = (Literal) object;

      return XMLDatatypeUtil.isNumericDatatype(literal.getDatatype()) ? new NmxNumber(literal.decimalValue())
              : literal.getLabel();
    }

    return null;
  }
}
