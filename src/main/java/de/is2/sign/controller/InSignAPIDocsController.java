/*
 * Builds an HTML API reference from the request mappings registered in the running Spring MVC
 * application. generate asks generatehtml for the content, which walks every handler whose bean
 * class name starts with the configured service prefix; generatehtmlformethod renders one method
 * block and appends one row to a shared index table buffer. Request parameters, path variables and
 * request and response bodies are described by reflection. getDocuForType walks a type's getters
 * recursively, guarded by a list of visited classes, and getDocuText adds annotation-based
 * documentation. Anchors built from the HTTP methods and URI tie index links to method sections
 * and type tables.
 */
package de.is2.sign.controller;

import de.is2.Version;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.DocumentedType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.xml.namespace.QName;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.ConsumesRequestCondition;
import org.springframework.web.servlet.mvc.condition.ProducesRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Controller
public class InSignAPIDocsController {

	/**
	 * Source of all registered mappings; it is read afresh on every docs request, so newly mapped
	 * handlers appear without extra setup.
	 */
	@Autowired
	private RequestMappingHandlerMapping handlerMapping;

	/**
	 * Class-name prefix; getDocuForType expands a nested object getter only when its return type's
	 * fully qualified name starts with this text.
	 */
	@Value("${docu.types.filter}")
	private String typeFilter;

	/**
	 * Plain string prefix on the handler bean's class name: a prefix "com.example.api" would match
	 * both "com.example.api.Users" and "com.example.apiv2.Users".
	 */
	@Value("${docu.services.filter}")
	private String serviceFilter;

	/**
	 * Receives every exception raised by this controller's handlers through handleExceptions.
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	

	/**
	 * apitype selects which methods are shown: null, blank or "public" shows DocumentedType
	 * methods marked publicapi, "both" shows all, "private" shows the rest. The version attribute
	 * is the implementation version from Version's package manifest and is null when the manifest
	 * does not declare one.
	 */
	@RequestMapping(value = "/docs", method = RequestMethod.GET)
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_CONTROLLER" })
	public String generate(HttpServletRequest req, ModelMap model,@RequestParam(value="type", required=false)  String apitype) throws NoSuchFieldException, SecurityException {
		// Filled by generatehtml as a side effect, so it must be created before that call and read
		// only after it returns.
		StringBuffer index = new StringBuffer();
		List<String> methods = generatehtml(index, apitype);
		model.addAttribute("index", index.toString());
		model.addAttribute("methods", methods);

		model.addAttribute("version", Version.class.getPackage().getImplementationVersion());
		return "docs";
	}

	/**
	 * Returns one entry per handler that passes the service prefix, in the iteration order of the
	 * handler map; handlers dropped later by the HTTP method or apitype checks still contribute an
	 * empty string.
	 */
	public List<String> generatehtml(StringBuffer index, String apitype) throws NoSuchFieldException,
			SecurityException {
		List<String> list = new ArrayList<String>();
		// Only the table frame is written here; generatehtmlformethod adds one row per documented
		// method.
		index.append("<table>");
		Map<RequestMappingInfo, HandlerMethod> handletMethods = handlerMapping.getHandlerMethods();
		for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handletMethods.entrySet()) {
			HandlerMethod handlerMethod = entry.getValue();

			if (handlerMethod.getBeanType().getName().startsWith(this.serviceFilter)) {
				list.add(generatehtmlformethod(entry, index,apitype));
			}
		}
		index.append("</table>");
		return list;
	}

	/**
	 * Produces one method's HTML and writes its index row into the shared buffer. It returns an
	 * empty string when the mapping names no HTTP method or when apitype excludes the method.
	 */
	protected String  generatehtmlformethod(Map.Entry<RequestMappingInfo, HandlerMethod> entry, StringBuffer index,String apitype) throws NoSuchFieldException,
			SecurityException {
		StringBuffer ret = new StringBuffer();
		HandlerMethod handlerMethod = entry.getValue();
		RequestMappingInfo mappingInfo = entry.getKey();
		Set<String> pattern = mappingInfo.getPatternsCondition().getPatterns();
		Set<RequestMethod> httpMethods = mappingInfo.getMethodsCondition().getMethods();
		ProducesRequestCondition producesRequestCondition = mappingInfo.getProducesCondition();
		ConsumesRequestCondition consumesRequestCondition = mappingInfo.getConsumesCondition();
		Set<MediaType> mediaTypesProduce = producesRequestCondition.getProducibleMediaTypes();
		Set<MediaType> mediaTypesConsume = consumesRequestCondition.getConsumableMediaTypes();

		// Builds a label such as "[GET,POST]": after "[" the length is 1, so the first method gets
		// no comma and later ones do. The order follows the set's iteration order.
		String httpMethodsstr = "[";
		for (RequestMethod httpMethod : httpMethods) {

			if (httpMethodsstr.length() > 1) {
				httpMethodsstr += ",";
			}
			httpMethodsstr += httpMethod.toString();
		}

		httpMethodsstr += "]";
		// Mappings that do not restrict HTTP methods produce no output and no index row.
		if (httpMethods.size() > 0) {
			Method javaMethod = handlerMethod.getMethod();
			Annotation[][] paramannotations = javaMethod.getParameterAnnotations();
			Annotation[] methodannotations = javaMethod.getAnnotations();

			Class<?>[] paramTypes = javaMethod.getParameterTypes();
			// A method without DocumentedType counts as non-public, so it appears only for
			// "private" or "both".
			boolean publicapi =false;
			for (Annotation annotation : methodannotations) {
				if (annotation instanceof DocumentedType) {
					publicapi = ((DocumentedType) annotation).publicapi();
				}
			}
			// String comparison is case-sensitive, so "Public" matches no branch and yields
			// nothing, while "  " trims to empty and is treated as public.
			if(((apitype==null || apitype.equals("public") || apitype.trim().length()==0) && publicapi) || (apitype!=null && apitype.equals("both")) || (apitype!=null && apitype.equals("private") && !publicapi)){
			index.append("<tr>");

			ret.append("<div class='method'>");
			// With several URI patterns, the anchor of the last pattern is kept and used as the
			// prefix for all type anchors of this method.
			String methodanchor="";
			for (String uri : pattern) {
				methodanchor = httpMethodsstr+"_"+uri;
				// The anchor name here must equal the href built for the index row below, or the
				// index link will not jump.
				ret.append("<a name='"+methodanchor+"'><h1>" + uri + " " + httpMethodsstr + "</h1></a>");
				index.append("<td><p><a href='#"+methodanchor+"'>" + uri + " " + httpMethodsstr + "</a></p></td>");
				

				for (Annotation annotation : methodannotations) {
					if (annotation instanceof DocumentedType) {
						ret.append("<h2>" + ((DocumentedType) annotation).value() + "</h2>");
						// Each DocumentedType value adds one more cell to this method's index row.
						index.append("<td>" + ((DocumentedType) annotation).value() + "</td>");
					}
				}

				for (MediaType consumestype : mediaTypesConsume) {
					ret.append("<h2>consumes:" + consumestype.toString() + "</h2>");
				}

			}
			// Separates the anchor prefix from the type's simple name, e.g. "[POST]_/session"
			// becomes "[POST]_/session_" and then "[POST]_/session_Session" in getDocuForType.
			methodanchor+="_";
			

			// Indexes paramTypes in step with paramannotations, which holds one array per
			// parameter, so the counter equals the parameter position; it is reset before each
			// pass.
			int parameterCounter = 0;
			Log.jlog.debug("generating wadl for " + javaMethod.getDeclaringClass().getName() + ":"
					+ javaMethod.getName());

			// This first pass only decides whether the section is needed, so no empty Request
			// Parameters table is written.
			boolean hasRequestParam = false;
			for (Annotation[] parameterAnnotations : paramannotations) {
				for (Annotation annotation : parameterAnnotations) {
					if (annotation instanceof RequestParam) {
						hasRequestParam = true;
					}
				}
			}

			if (hasRequestParam) {
				ret.append("<div class='requestparameter'><h2>Request Parameters</h2><table>");
				insertTableHeader(ret);
				for (Annotation[] parameterAnnotations : paramannotations) {
					for (Annotation annotation : parameterAnnotations) {
						// Falls back to null when the annotation and type arrays differ in length
						// instead of indexing past paramTypes.
						Class<?> paramType = (parameterCounter < paramTypes.length) ? paramTypes[parameterCounter]
								: null;
						if (annotation instanceof RequestParam) {
							handleRequestParam(ret, paramType, annotation,methodanchor);
						}
					}
					parameterCounter++;
				}
				ret.append("</table></div>");
			}

			parameterCounter = 0;

			boolean hasPathVariable = false;
			for (Annotation[] parameterAnnotations : paramannotations) {
				for (Annotation annotation : parameterAnnotations) {
					if (annotation instanceof PathVariable) {
						hasPathVariable = true;
					}
				}
			}

			if (hasPathVariable) {
				// Unlike request parameters, the outer table gets no header here because
				// handlePathVariable writes a complete headed sub-table for each variable.
				ret.append("<div class='requestparameter'><h2>Path Variables</h2><table>");
				for (Annotation[] parameterAnnotations : paramannotations) {
					for (Annotation annotation : parameterAnnotations) {
						Class<?> paramType = (parameterCounter < paramTypes.length) ? paramTypes[parameterCounter]
								: null;
						if (annotation instanceof PathVariable) {
							handlePathVariable(ret, paramType, annotation,methodanchor);
						}
					}
					parameterCounter++;
				}
				ret.append("</table></div>");
			}

			// Request bodies need no presence check because handleRequestBody writes its own
			// wrapper per annotated parameter.
			parameterCounter = 0;
			for (Annotation[] parameterAnnotations : paramannotations) {
				for (Annotation annotation : parameterAnnotations) {
					Class<?> paramType = (parameterCounter < paramTypes.length) ? paramTypes[parameterCounter] : null;
					if (annotation instanceof RequestBody) {
						handleRequestBody(ret, paramType, annotation,methodanchor);
					}
				}
				parameterCounter++;
			}

			// Response bodies are documented only when produces lists JSON or XML and the Java
			// method itself carries ResponseBody.
			if (!mediaTypesProduce.isEmpty()) {
				for (MediaType mediaType : mediaTypesProduce) {
					ret.append("<h2>produces:" + mediaType.toString() + "</h2>");
				}

				// Matching is a substring test on the set's text, so
				// "application/json;charset=UTF-8" still matches "application/json".
				if (mediaTypesProduce.toString().contains(MediaType.APPLICATION_JSON_VALUE.toString())
						|| mediaTypesProduce.toString().contains(MediaType.APPLICATION_XML_VALUE.toString())) {
					for (Annotation annotation : methodannotations) {
						// The declared return type is documented, so for a generic return type
						// only the raw class is described.
						Class<?> paramType = javaMethod.getReturnType();
						if (annotation instanceof ResponseBody) {
							handleResponseBody(ret, paramType, annotation,methodanchor);
						}
					}
				}
			}

			ret.append("</div>");

			index.append("</tr>");
			}
		}
		return ret.toString();

	}

	/**
	 * Writes a one-row headed table; the third cell always reads "required", whatever the
	 * annotation's required attribute says.
	 */
	public void handlePathVariable(StringBuffer ret, Class<?> paramType, Annotation annotation,String httpMethodsstr) {
		PathVariable pathVariable = (PathVariable) annotation;
		ret.append("<div class='pathvariable'><h2>Path Variable</h2><table>");
		insertTableHeader(ret);
		ret.append("<tr><td>" + pathVariable.value() + "</td><td>" + getQNameForType(paramType)
				+ "</td><td>required</td><td></td></tr>");
		ret.append("</table></div>");
	}

	/**
	 * Adds a single row to the table opened by the caller; the required cell reflects required(),
	 * which defaults to true in Spring, and the documentation cell stays empty.
	 */
	public void handleRequestParam(StringBuffer ret, Class<?> paramType, Annotation annotation,String httpMethodsstr) {

		RequestParam requestParam = (RequestParam) annotation;
		ret.append("<tr><td>" + requestParam.value() + "</td><td>" + getQNameForType(paramType) + "</td><td>"
				+ ((requestParam.required()) ? "required" : "") + "</td><td></td></tr>");

	}

	/**
	 * Each body starts with a fresh visited list, so cycle detection applies within one body only.
	 */
	public void handleRequestBody(StringBuffer ret, Class<?> paramType, Annotation annotation,String httpMethodsstr) throws NoSuchFieldException, SecurityException {
		ret.append("<div class='requestbody'><h2>Request Body, required</h2>");
		List<String> docs = new ArrayList<String>();
		getDocuForType(paramType, new ArrayList<Class<?>>(), docs,httpMethodsstr);
		for (String doc : docs) {
			ret.append(doc);
		}
		ret.append("</div>");
	}

	/**
	 * Four column headings matching the four cells each row writes: name, type, required flag and
	 * documentation.
	 */
	public void insertTableHeader(StringBuffer ret) {
		ret.append("<tr>");
		ret.append("<th>Wert</th>");
		ret.append("<th>Typ</th>");
		ret.append("<th>Pflicht</th>");
		ret.append("<th>Dokumentation</th>");
		ret.append("</tr>");
	}
	
	/**
	 * Two-column variant with only the value and documentation headings.
	 */
	public void insertTableHeaderEnum(StringBuffer ret) {
		ret.append("<tr>");
		ret.append("<th>Wert</th>");
		ret.append("<th>Dokumentation</th>");
		ret.append("</tr>");
	}

	/**
	 * The types are walked the same way as for request bodies, and each body gets its own fresh
	 * visited list.
	 */
	public void handleResponseBody(StringBuffer ret, Class<?> paramType, Annotation annotation,String httpMethodsstr) throws NoSuchFieldException,
			SecurityException {
		ret.append("<div class='responsebody'><h2>Response Body</h2>");

		List<String> docs = new ArrayList<String>();
		getDocuForType(paramType, new ArrayList<Class<?>>(), docs,httpMethodsstr);
		for (String doc : docs) {
			ret.append(doc);
		}
		ret.append("</div>");
	}

	/**
	 * Appends to doc one HTML table for paramType followed by the tables of the types it reaches.
	 * The stack is added to and never popped, so a type reached again by any path, not only
	 * through a cycle, is rendered as "..." instead of a second table.
	 */
	public void getDocuForType(Class<?> paramType, List<Class<?>> stack, List<String> doc, String httpMethodsstr)
			throws NoSuchFieldException, SecurityException {

		if (stack.contains(paramType)) {

			doc.add("...");
			return;
		}
		List<String> subdocs = new ArrayList<String>();
		StringBuffer ret = new StringBuffer();
		stack.add(paramType);
		Log.jlog.debug("generate doku for type " + paramType);
		DocumentedType paramdoku = paramType.getAnnotation(DocumentedType.class);
		// Version suffix shown only when DocumentedType sets a non-empty since value.
		String since = ((paramdoku != null) && (paramdoku.since().length() > 0)) ? " <span class='sinceversion'> ab v"
				+ paramdoku.since() + "</span>" : "";
		// Anchor target for the links written in list and object rows, which use the same prefix
		// plus simple name.
		ret.append("<a name='"+httpMethodsstr+paramType.getSimpleName()+"'></a>");
		ret.append("<h3>Typ " + paramType.getSimpleName()
				+ ((paramdoku != null) ? " - " + paramdoku.value() + since : "") + "</h3>");
		ret.append("<table>");
		insertTableHeader(ret);

		// getMethods includes inherited public methods, so getters of superclasses are documented
		// too.
		Method[] methods = paramType.getMethods();

		List<Method> getters = new ArrayList<Method>();
		for (Method method : methods) {
			// Getters are chosen by name prefix alone; parameters and return types are not checked
			// here.
			if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
				getters.add(method);
			}
		}

		for (Method getter : getters) {

			String name;
			// Strips the prefix and lowercases the next letter: "getUserId" gives "userId",
			// "isActive" gives "active". This name is also used to look up the backing field in
			// getDocuText.
			if (getter.getName().equals("get")) {
				name = getter.getName();
			} else {
				name = (getter.getName().startsWith("is")) ? getter.getName().substring(2, 3).toLowerCase()
						+ getter.getName().substring(3) : getter.getName().substring(3, 4).toLowerCase()
						+ getter.getName().substring(4);
			}

			Type type = getter.getGenericReturnType();

			Class<?> clazz = getter.getReturnType();

			String retType = clazz.getSimpleName();

			// Primitives, their boxed forms and String take the plain row in the else branch.
			// Arrays land there too, because an array's generic return type is never a
			// ParameterizedType.
			if ((!clazz.isPrimitive()) && (!retType.equalsIgnoreCase("long"))
					&& (!retType.equalsIgnoreCase("int")) && (!retType.equalsIgnoreCase("integer"))
					&& (!retType.equalsIgnoreCase("short")) && (!retType.equalsIgnoreCase("boolean"))
					&& (!retType.equalsIgnoreCase("string")) && (!retType.equalsIgnoreCase("double"))
					&& (!retType.equalsIgnoreCase("float")) && ((!clazz.isArray()) || (type instanceof ParameterizedType))) {

				// For collections named Collection, List, Set or ArrayList, a row is written only
				// when the first type argument is a concrete class; wildcard and raw collections
				// write nothing, and the loop then moves on.
				if ((clazz.isArray()) || (retType.equalsIgnoreCase("collection"))
						|| (retType.equalsIgnoreCase("list")) || (retType.equalsIgnoreCase("set"))
						|| (retType.equalsIgnoreCase("arraylist"))) {
					if ((type instanceof ParameterizedType)
							&& (((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class)) {
						ParameterizedType pt = (ParameterizedType) type;
						Type[] args = pt.getActualTypeArguments();
						String simpleName = ((Class<?>) args[0]).getSimpleName();
						boolean typIsNotPrimitive = (!((Class<?>) args[0]).isPrimitive()
								&& !simpleName.equalsIgnoreCase("long") && !simpleName.equalsIgnoreCase("int")
								&& !simpleName.equalsIgnoreCase("integer") && !simpleName.equalsIgnoreCase("short")
								&& !simpleName.equalsIgnoreCase("boolean") && !simpleName.equalsIgnoreCase("string")
								&& !simpleName.equalsIgnoreCase("double") && !simpleName.equalsIgnoreCase("float"));
						ret.append("<tr>");
						ret.append("<td>" + name + "</td>");

						ret.append("<td>List [");
						// For example, List<Signer> becomes a linked "List [Typ:Signer]" and
						// Signer is documented below, while List<String> gets neither a link nor a
						// sub-table.
						if (typIsNotPrimitive) {
							ret.append("<a href='#");
							ret.append(httpMethodsstr+((Class<?>) args[0]).getSimpleName());
							ret.append("'>");
						}
						ret.append("Typ:");
						ret.append(((Class<?>) args[0]).getSimpleName());
						ret.append("]");
						if (typIsNotPrimitive) {
							ret.append("</a>");

						}

						ret.append("</td>");
						ret.append(getDocuText(getter,name,paramType));
						ret.append("</tr>");
						if (typIsNotPrimitive) {
							getDocuForType((Class<?>) args[0], stack, subdocs, httpMethodsstr);
						}

					}

					continue;
				}

				// Map and enum getters are left out of the table entirely.
				if ((retType.equalsIgnoreCase("map")) || (clazz.isEnum())) {
					continue;
				}

				// Types outside the typeFilter prefix, such as a java.util class under a project
				// prefix, get no row and are not expanded.
				if (!clazz.getName().startsWith(this.typeFilter)) {
					continue;
				}

				ret.append("<tr>");
				ret.append("<td>" + name + "</td>");
				ret.append("<td>Object {<a href='#"+httpMethodsstr+clazz.getSimpleName()+"'>Typ:" + clazz.getSimpleName() + "</a>}</td>");
				ret.append(getDocuText(getter,name,paramType));
				ret.append("</tr>");

				// Nested tables go into subdocs so they follow this type's table instead of
				// interleaving with it.
				getDocuForType(clazz, stack, subdocs, httpMethodsstr);

			} else {
				ret.append("<tr><td>" + name + "</td><td>" + retType + "</td>"+getDocuText(getter,name,paramType)+ "</tr>");

			}

		}

		ret.append("</table>");
		// The output order is this type's table first, then every nested table in the order its
		// getter was met.
		doc.add(ret.toString());
		doc.addAll(subdocs);
	}



	/**
	 * Returns two table cells. The first reads "ja" when the getter or its same-named field
	 * carries NotNull, NotEmpty or NotBlank. The second holds one paragraph for each
	 * DocumentedType source: the getter, the getter's return type and, if found, the field.
	 */
	public String getDocuText(Method getter, String name, Class<?> paramType) {
		List<DocumentedType> dokuannots = new ArrayList<DocumentedType>();
		dokuannots.add(getter.getAnnotation(DocumentedType.class));
		dokuannots.add(getter.getReturnType().getAnnotation(DocumentedType.class));

		Field field = null;
		try {

			Log.jlog.debug("examine field " + name);
			// findField also searches superclasses of paramType for a field with the name derived
			// from the getter.
			field = ReflectionUtils.findField(paramType, name);
			if (field != null) {
				field.setAccessible(true);

				dokuannots.add(field.getAnnotation(DocumentedType.class));

			}
		} catch (SecurityException e) {
			Log.jlog.debug("securityerror");

		}

		// Both cells are always emitted, so each row keeps the four columns set by
		// insertTableHeader.
		String dokutext = "";
		if ((getter.getAnnotation(NotNull.class) != null) || (getter.getAnnotation(NotEmpty.class) != null)
				|| (getter.getAnnotation(NotBlank.class) != null)
				|| ((field != null)&&((field.getAnnotation(NotNull.class) != null) || (field.getAnnotation(NotEmpty.class) != null)
						|| (field.getAnnotation(NotBlank.class) != null)))) {
			dokutext += "<td>ja</td>";
		} else {
			dokutext += "<td></td>";
		}
		
		dokutext+="<td>";
		for (DocumentedType dokuannot : dokuannots) {
			String since2 = ((dokuannot != null) && (dokuannot.since().length() > 0)) ? "<span class='sinceversion'> ab v"
					+ dokuannot.since() + "</span>" : "";
			// A missing annotation still yields an empty paragraph, so the cell holds two or three
			// paragraphs depending on whether the field was found.
			dokutext += (dokuannot != null) ? "<p>" + dokuannot.value() + since2 + "</p>" : "<p>" + since2 + "</p>";
		}
		dokutext += "</td>";
		return dokutext;
	}

	protected String getBaseUrl(HttpServletRequest req) {
		if (req == null) {
			return "";
		}
		return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "" + req.getContextPath()
				+ "/" + req.getServletPath().substring(1);
	}

	/**
	 * Array types are unwrapped to their component type. Long, Integer, Double, String and Date
	 * map to XML Schema type names, shown in QName's "{namespace}local" form; any other type,
	 * including primitives such as long, falls back to its simple name.
	 */
	private String getQNameForType(Class<?> classType) {
		QName qName = null;
		if (classType.isArray()) {
			classType = classType.getComponentType();
		}
		if (classType == Long.class) {
			qName = new QName("http://www.w3.org/2001/XMLSchema", "long");
		} else if (classType == Integer.class) {
			qName = new QName("http://www.w3.org/2001/XMLSchema", "integer");
		} else if (classType == Double.class) {
			qName = new QName("http://www.w3.org/2001/XMLSchema", "double");
		} else if (classType == String.class) {
			qName = new QName("http://www.w3.org/2001/XMLSchema", "string");
		} else if (classType == Date.class) {
			qName = new QName("http://www.w3.org/2001/XMLSchema", "date");
		}
		if (qName != null) {
			return qName.toString();
		}
		return classType.getSimpleName();
	}

	/**
	 * Hands every exception thrown by this controller's handlers to the base service, which writes
	 * the response.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest req, HttpServletResponse resp, Exception exp) throws Exception {
		getBaseservice().handleExceptions(req, resp, exp);
	}

	/**
	 * Replaces the service that handleExceptions delegates to.
	 */
	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	
}
