/*
 * Feeds FormMapped a Fake ServletRequest whose parameters and attributes live in one map:
 * "getParameter:x" entries are the form input, and setAttribute writes land under
 * "setAttribute:x", where getAttribute finds them. Form is a plain bean with a string, an int and
 * a boolean property; ListForm has only a List setter.
 */
package com.norsato.web.util;

import static org.junit.Assert.*;

import com.norsato.web.Fake;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.junit.Test;

public class FormMappedTest {
  public static class Form {
    String name = "old";
    int age;
    boolean vip;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public boolean isVip() { return vip; }
    public void setVip(boolean vip) { this.vip = vip; }
  }

  public static class ListForm {
    public void setTags(List<String> tags) {}
  }

  @Test
  public void parametersIntoABeanAndABeanIntoAttributes() {
    Map<String, Object> values = new HashMap<String, Object>();
    values.put("getParameter:age", "30");
    values.put("getParameter:vip", "true");
    ServletRequest request = Fake.of(ServletRequest.class, values);

    // A property with no parameter keeps its field value, "old" here; the Class overload maps into
    // a new instance.
    Form form = FormMapped.fromParameters(request, new Form());
    assertEquals("old", form.name);
    assertEquals(30, form.age);
    assertTrue(form.vip);
    assertEquals(30, FormMapped.fromParameters(request, Form.class).age);

    form.name = null;
    // The attribute "name" was "x" before and reads null after mapping a null property; the other
    // properties are stored as strings.
    values.put("setAttribute:name", "x");
    FormMapped.toAttributes(request, form);
    assertEquals("30", request.getAttribute("age"));
    assertEquals("true", request.getAttribute("vip"));
    assertNull(request.getAttribute("name"));
  }

  @Test
  public void whatCannotBeMappedIsAFormMappingException() {
    Map<String, Object> values = new HashMap<String, Object>();
    // An int parameter that does not parse, and a List property, both end in FormMappingException.
    values.put("getParameter:age", "thirty");
    ServletRequest request = Fake.of(ServletRequest.class, values);
    try {
      FormMapped.toObject(request, new Form());
      fail();
    } catch (FormMappingException e) {
    }
    try {
      FormMapped.fromParameters(request, ListForm.class);
      fail();
    } catch (FormMappingException e) {
    }
  }
}
