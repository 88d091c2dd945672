/*
 * Translates OData query expressions into JPQL through the odata4j generator, intercepting only
 * the tolower and toupper calls. When the call's target is the id property, it is emitted without
 * any LOWER or UPPER wrapper. Every other expression, and every target, is translated by the
 * superclass.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.util.Map;

import org.odata4j.expression.CommonExpression;
import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.ParenExpression;
import org.odata4j.expression.ToLowerMethodCallExpression;
import org.odata4j.expression.ToUpperMethodCallExpression;
import org.odata4j.producer.jpa.JPQLGenerator;

/**
 * Generates suitable JPQL statements from OData queries, leaving the id property out of upper/lower-case conversion.
 */
public class ODataJPQLGenerator
    extends JPQLGenerator
{
  public ODataJPQLGenerator(final String primaryKeyName, final String tableAlias, //
                            final Map<String, String> fieldMap)
  {
    super(primaryKeyName, tableAlias);
  }

  /**
   * Targets are passed back through this method, so case calls nested inside other expressions get
   * the same handling.
   */
  @Override
  public String toJpql(final CommonExpression expr) {
    if (expr instanceof ToLowerMethodCallExpression) {
      return caseJpql(((ToLowerMethodCallExpression) expr).getTarget(), "LOWER");
    }
    else if (expr instanceof ToUpperMethodCallExpression) {
      return caseJpql(((ToUpperMethodCallExpression) expr).getTarget(), "UPPER");
    }
    else {
      return super.toJpql(expr);
    }
  }

  private String caseJpql(final CommonExpression target, final String caseType) {
    // Example: tolower(Id) yields only the JPQL for Id, while tolower(Title) yields LOWER(...)
    // around the JPQL for Title.
    if (isIdProperty(target)) {
      return toJpql(target);
    }
    else {
      return String.format("%s(%s)", caseType, toJpql(target));
    }
  }

  /**
   * Unwraps any depth of parentheses first, so tolower((Id)) also matches. The name test ignores
   * case, so "ID" and "id" both count. Anything other than a plain property gives false.
   */
  private boolean isIdProperty(final CommonExpression expr) {
    if (expr instanceof ParenExpression) {
      return isIdProperty(((ParenExpression) expr).getExpression());
    }
    else if (expr instanceof EntitySimpleProperty) {
      final EntitySimpleProperty prop = (EntitySimpleProperty) expr;
      if ("id".equalsIgnoreCase(prop.getPropertyName())) {
        return true;
      }
    }
    return false;
  }
}
