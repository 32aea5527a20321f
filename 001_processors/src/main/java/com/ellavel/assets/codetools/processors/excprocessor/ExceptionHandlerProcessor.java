/*
 * Rewrites the Java source of each class handed to process that is assignable to
 * com.ellavel.common.exceptions.BaseException, so that it declares the BDL_KEY, MSG_KEY and
 * DEF_MSG string constants and ten public constructors that forward a message, a cause, a bundle
 * key and a message key to super. process reads the compiler's element model to see which members
 * exist, then calls editing helpers for whatever is missing or incomplete. Each helper rereads the
 * .java file and copies it line by line into a temp file, making one insertion, then copies the
 * result back over the source. The writeTill* helpers find the insertion point by matching text,
 * and return any text that followed the class's opening brace; the caller writes that text after
 * its insertion.
 */
package com.ellavel.assets.codetools.processors.excprocessor;

import com.ellavel.assets.codetools.processors.CodeProcessor;
import com.ellavel.assets.codetools.processors.ProcessorsManager;
import com.ellavel.assets.codetools.processors.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.tools.Diagnostic;

public class ExceptionHandlerProcessor extends CodeProcessor
{
	/**
	 * Type of BaseException, resolved once in init; process compares every class against it, so
	 * init must run before process.
	 */
	private TypeMirror exceptionTM;
	/**
	 * Set by writeTillConstractorBody when the line after a matched constructor header is not a
	 * statement ending in ";". writeInConstractor reads it and then clears it, writing a closing
	 * "\t}" in place of that consumed line, so the two calls must stay paired on the same
	 * instance.
	 */
	private boolean bracketRequired = false;

	@Override
	public void init(final ProcessorsManager manager, final ProcessingEnvironment env, final String params) throws Exception
	{
		super.init(manager, env, params);
		// getTypeElement yields null when the name cannot be resolved, so init needs BaseException
		// to be visible to the processor.
		exceptionTM = getElementUtils().getTypeElement("com.ellavel.common.exceptions.BaseException").asType();
	}

	/**
	 * Each edit reopens the file on disk, so later edits in this call see the text written by
	 * earlier ones, while the element lists below keep showing the class as the compiler read it.
	 */
	@Override
	public void process(final Element element, final RoundEnvironment roundEnv)
	{
		if (!isClass(element))
		{
			return;
		}

		final TypeMirror elementTM = element.asType();
		// isAssignable also holds for BaseException itself, so that class passes this check too.
		if (!getTypeUtils().isAssignable(elementTM, exceptionTM))
		{
			return;
		}

		final List<? extends Element> elements = element.getEnclosedElements();
		final List<VariableElement> fields = ElementFilter.fieldsIn(elements);
		final String className = element.getSimpleName().toString();
		// Each flag stands for one required field or one of the ten constructor shapes, numbered
		// as in createConstractors; a flag still false after both loops makes that member get
		// injected.
		boolean bdlKeyFound = false, msgKeyFound = false, defMsgFound = false;
		boolean con1Found = false, con2Found = false, con3Found = false, con4Found = false, con5Found = false;
		boolean con6Found = false, con7Found = false, con8Found = false, con9Found = false, con10Found = false;
		for (final VariableElement field : fields)
		{
			// Field names are matched exactly, whatever their type or modifiers, so a private int
			// BDL_KEY still counts as present.
			final String fieldName = Utils.toString(field.getSimpleName());
			if (!bdlKeyFound && fieldName != null && fieldName.equals("BDL_KEY"))
			{
				bdlKeyFound = true;
			}
			else if (!msgKeyFound && fieldName != null && fieldName.equals("MSG_KEY"))
			{
				msgKeyFound = true;
			}
			else if (!defMsgFound && fieldName != null && fieldName.equals("DEF_MSG"))
			{
				defMsgFound = true;
			}
		}

		// Constructors match only when public and with exact parameter types. A non-public
		// constructor, or one taking Exception rather than Throwable, matches no shape, so the
		// corresponding public constructor is treated as missing.
		for (final Element enclosed : elements)
		{
			// The implicit default constructor is not in the source, so it counts as missing.
			if (enclosed.getKind() == ElementKind.CONSTRUCTOR && getElementUtils().getOrigin(enclosed) != Elements.Origin.MANDATED)
			{
				final ExecutableElement constructorElement = (ExecutableElement) enclosed;
				final List<? extends VariableElement> params = constructorElement.getParameters();
				final Set<Modifier> modifiers = constructorElement.getModifiers();
				// Shape 1, the public no-arg constructor. statmentExists searches the whole file
				// as plain text, so the expected super call counts as present wherever it appears;
				// only when it appears nowhere is it written into this constructor.
				if (params.size() == 0 && modifiers.contains(Modifier.PUBLIC))
				{
					con1Found = true;
					if (!statmentExists(elementTM, "super(DEF_MSG, BDL_KEY, MSG_KEY);"))
					{
						writeInConstractor(elementTM, "\n\tsuper(DEF_MSG, BDL_KEY, MSG_KEY);", className, 1);
						getManager().setRequiresRebuild();
					}
				}
				else if (params.size() == 1 && modifiers.contains(Modifier.PUBLIC))
				{
					// With one parameter, String is shape 2 and Throwable is shape 5; a single
					// parameter of any other type matches nothing.
					if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()))
					{
						con2Found = true;
						if (!statmentExists(elementTM, "super(message, BDL_KEY, MSG_KEY);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(message, BDL_KEY, MSG_KEY);", className, 2);
							getManager().setRequiresRebuild();
						}
					}
					else if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.Throwable").asType()))
					{
						con5Found = true;
						if (!statmentExists(elementTM, "super(DEF_MSG, e, BDL_KEY, MSG_KEY);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(DEF_MSG, e, BDL_KEY, MSG_KEY);", className, 5);
							getManager().setRequiresRebuild();
						}
					}
				}
				else if (params.size() == 2 && modifiers.contains(Modifier.PUBLIC))
				{
					// Parameter order decides the shape: (String, String) is shape 3, (Throwable,
					// String) shape 6 and (String, Throwable) shape 8.
					if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()) && getTypeUtils().isSameType(
						params.get(1).asType(), getElementUtils().getTypeElement("java.lang.String").asType()))
					{
						con3Found = true;
						if (!statmentExists(elementTM, "super(message, BDL_KEY, messageKey);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(message, BDL_KEY, messageKey);", className, 3);
							getManager().setRequiresRebuild();
						}
					}
					else if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.Throwable").asType())
						&& getTypeUtils().isSameType(params.get(1).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()))
					{
						con6Found = true;
						if (!statmentExists(elementTM, "super(DEF_MSG, e, BDL_KEY, messageKey);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(DEF_MSG, e, BDL_KEY, messageKey);", className, 6);
							getManager().setRequiresRebuild();
						}
					}
					else if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType())
						&& getTypeUtils().isSameType(params.get(1).asType(),
						getElementUtils().getTypeElement("java.lang.Throwable").asType()))
					{
						con8Found = true;
						if (!statmentExists(elementTM, "super(message, e, BDL_KEY, MSG_KEY);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(message, e, BDL_KEY, MSG_KEY);", className, 8);
							getManager().setRequiresRebuild();
						}
					}
				}
				else if (params.size() == 3 && modifiers.contains(Modifier.PUBLIC))
				{
					// Three parameters: (String, String, String) is shape 4, (Throwable, String,
					// String) shape 7 and (String, Throwable, String) shape 9.
					if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()) && getTypeUtils().isSameType(
						params.get(1).asType(), getElementUtils().getTypeElement("java.lang.String").asType())
						&& getTypeUtils().isSameType(params.get(2).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()))
					{
						con4Found = true;
						if (!statmentExists(elementTM, "super(message, bundleKey, messageKey);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(message, bundleKey, messageKey);", className, 4);
							getManager().setRequiresRebuild();
						}
					}
					else if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.Throwable").asType())
						&& getTypeUtils().isSameType(params.get(1).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType())
						&& getTypeUtils().isSameType(params.get(2).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()))
					{

						con7Found = true;
						if (!statmentExists(elementTM, "super(DEF_MSG, e, bundleKey, messageKey);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(DEF_MSG, e, bundleKey, messageKey);", className, 7);
							getManager().setRequiresRebuild();
						}
					}
					else if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType())
						&& getTypeUtils().isSameType(params.get(1).asType(),
						getElementUtils().getTypeElement("java.lang.Throwable").asType())
						&& getTypeUtils().isSameType(params.get(2).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()))
					{
						con9Found = true;
						if (!statmentExists(elementTM, "super(message, e, BDL_KEY, messageKey);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(message, e, BDL_KEY, messageKey);", className, 9);
							getManager().setRequiresRebuild();
						}
					}
				}

				// Four parameters match only shape 10, (String, Throwable, String, String).
				if (params.size() == 4 && modifiers.contains(Modifier.PUBLIC))
				{
					if (getTypeUtils().isSameType(params.get(0).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()) && getTypeUtils().isSameType(
						params.get(1).asType(), getElementUtils().getTypeElement("java.lang.Throwable").asType())
						&& getTypeUtils().isSameType(params.get(2).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType())
						&& getTypeUtils().isSameType(params.get(3).asType(),
						getElementUtils().getTypeElement("java.lang.String").asType()))
					{
						con10Found = true;
						if (!statmentExists(elementTM, "super(message, e, bundleKey, messageKey);"))
						{
							writeInConstractor(elementTM, "\n\tsuper(message, e, bundleKey, messageKey);", className, 10);
							getManager().setRequiresRebuild();
						}
					}
				}
			}
		}

		// Each field is inserted directly after the serialVersionUID line, or after the class brace
		// where there is none. Injecting BDL_KEY,
		// MSG_KEY and DEF_MSG in this order therefore leaves them in the file as DEF_MSG, MSG_KEY,
		// BDL_KEY. Fields must come before constructors, because constructors are placed after the
		// BDL_KEY line.
		if (!bdlKeyFound)
		{
			// The value of every injected constant is the class's simple name: for FooException
			// this writes public static final String BDL_KEY = "FooException";.
			injectField(elementTM, "BDL_KEY", className);
		}
		if (!msgKeyFound)
		{
			injectField(elementTM, "MSG_KEY", className);
		}
		if (!defMsgFound)
		{
			injectField(elementTM, "DEF_MSG", className);
		}
		// Each constructor is inserted directly after the BDL_KEY line, so later insertions land
		// above earlier ones; with all ten missing, the file ends up with shape 10 first and shape
		// 1 last.
		if (!con1Found)
		{
			injectConstractor(elementTM, className, 1);
		}
		if (!con2Found)
		{
			injectConstractor(elementTM, className, 2);
		}
		if (!con3Found)
		{
			injectConstractor(elementTM, className, 3);
		}
		if (!con4Found)
		{
			injectConstractor(elementTM, className, 4);
		}
		if (!con5Found)
		{
			injectConstractor(elementTM, className, 5);
		}
		if (!con6Found)
		{
			injectConstractor(elementTM, className, 6);
		}
		if (!con7Found)
		{
			injectConstractor(elementTM, className, 7);
		}
		if (!con8Found)
		{
			injectConstractor(elementTM, className, 8);
		}
		if (!con9Found)
		{
			injectConstractor(elementTM, className, 9);
		}
		if (!con10Found)
		{
			injectConstractor(elementTM, className, 10);
		}
		// Rewrites of existing constructors already requested a rebuild themselves; only a missing
		// field or constructor leads to the explanatory comment here.
		if (!bdlKeyFound || !msgKeyFound || !defMsgFound || !con1Found || !con2Found || !con3Found || !con4Found || !con5Found
			|| !con6Found || !con7Found || !con8Found || !con9Found || !con10Found)
		{
			// The inserted comment contains the word TechnicalTeam, so this check stops later runs
			// from adding it a second time.
			if (!statmentExists(elementTM, "TechnicalTeam"))
			{
				addComment(elementTM);
			}

			getManager().setRequiresRebuild();
		}
	}

	/**
	 * Injects one constant; elementValue becomes the string's value, and process always passes the
	 * class's simple name.
	 */
	private void injectField(final TypeMirror elementTM, final String elementName, final String elementValue)
	{
		try
		{
			// The path comes from the qualified type name, so a.b.FooException becomes
			// a/b/FooException.java, which Utils.getFile resolves through the Filer.
			final String fileName = elementTM.toString().replace(".", "/") + ".java";
			final File srcFile = Utils.getFile(getFiler(), "", fileName);
			final File tempFile = File.createTempFile("exchandler-", ".java");
			BufferedReader reader = null;
			BufferedWriter writer = null;

			try
			{
				reader = new BufferedReader(new FileReader(srcFile));
				writer = new BufferedWriter(new FileWriter(tempFile));
				// The field goes after the serialVersionUID line when the file mentions
				// serialVersionUID anywhere, and otherwise right after the class's opening brace.
				final String afterBodyStart = statmentExists(elementTM, "serialVersionUID")
					? writeTillSerialVersionId(reader, writer) : writeTillClassBody(reader, writer);

				writer.write(createField(elementName, elementValue));
				writer.newLine();
				// Text that shared a line with the class's opening brace, such as a field declared
				// on that line, is moved below the inserted field so that it is kept.
				if (afterBodyStart != null)
				{
					writer.write(afterBodyStart);
					writer.newLine();
				}

				// Copies the rest of the source unchanged after the insertion point.
				Utils.write(reader, writer);
				// Closed here too, so that a failed flush fails the edit before the copy.
				writer.close();
			}
			finally
			{
				Utils.close(reader);
				Utils.close(writer);
			}

			// The source is overwritten only after the temp file has been fully written and
			// closed; an exception before this point leaves the source as it was.
			Utils.copy(tempFile, srcFile);
			tempFile.delete();
			// Success is reported as a compiler warning, so each injected field shows in the build
			// output.
			getMessager().printMessage(Diagnostic.Kind.WARNING,
				"ExceptionHandlerProcessor::" + elementName + " injected");
		}
		catch (final Exception e)
		{
			getMessager().printMessage(Diagnostic.Kind.ERROR,
				Utils.getStackTrace("ExceptionHandlerProcessor::Cannot inject " + elementName, e));
		}
	}

	/**
	 * Uses the same read, copy and replace steps as injectField, but the insertion point is just
	 * after the BDL_KEY declaration, and success is not reported.
	 */
	private void injectConstractor(final TypeMirror elementTM, final String className, final int consNum)
	{
		try
		{
			final String fileName = elementTM.toString().replace(".", "/") + ".java";
			final File srcFile = Utils.getFile(getFiler(), "", fileName);
			final File tempFile = File.createTempFile("exchandler-", ".java");
			BufferedReader reader = null;
			BufferedWriter writer = null;

			try
			{
				reader = new BufferedReader(new FileReader(srcFile));
				writer = new BufferedWriter(new FileWriter(tempFile));
				final String afterBodyStart = writeTillFields(reader, writer);

				writer.write(createConstractors(className, consNum));
				writer.newLine();
				if (afterBodyStart != null)
				{
					writer.write(afterBodyStart);
					writer.newLine();
				}

				Utils.write(reader, writer);
				// Closed here too, so that a failed flush fails the edit before the copy.
				writer.close();
			}
			finally
			{
				Utils.close(reader);
				Utils.close(writer);
			}

			Utils.copy(tempFile, srcFile);
			tempFile.delete();
		}
		catch (final Exception e)
		{
			getMessager().printMessage(Diagnostic.Kind.ERROR,
				Utils.getStackTrace("ExceptionHandlerProcessor::Cannot inject ", e));
		}
	}

	/**
	 * For ("MSG_KEY", "FooException") this returns a tab followed by public static final String
	 * MSG_KEY = "FooException"; with no trailing newline.
	 */
	private String createField(final String fieldName, final String value)
	{
		return "\tpublic static final String " + fieldName + " = \"" + value + "\";";
	}

	/**
	 * Rewrites an existing constructor of shape constructorNum so that its body starts with
	 * statement. writeTillConstractorBody copies the file up to and including the header, consumes
	 * the line it replaces and sets bracketRequired; this method then writes the statement, the
	 * closing brace when needed, and the moved class-line text.
	 */
	private void writeInConstractor(final TypeMirror elementTM, final String statement, final String className,
		final int constructorNum)
	{
		try
		{
			final String fileName = elementTM.toString().replace(".", "/") + ".java";
			final File srcFile = Utils.getFile(getFiler(), "", fileName);
			final File tempFile = File.createTempFile("exchandler-", ".java");
			BufferedReader reader = null;
			BufferedWriter writer = null;

			try
			{
				reader = new BufferedReader(new FileReader(srcFile));
				writer = new BufferedWriter(new FileWriter(tempFile));
				// afterBodyStart here is the text from the class's brace line, not text from the
				// constructor.
				final String afterBodyStart = writeTillConstractorBody(reader, writer, className, constructorNum);

				writer.write(statement);
				writer.newLine();
				// When the line after the header was not a statement, such as the closing brace of
				// an empty body, it was consumed, so the brace is written back here.
				if (bracketRequired)
				{
					writer.write("\t}");
				}
				// Cleared on every call, so a value set for one constructor never carries into the
				// next rewrite.
				bracketRequired = false;
				writer.newLine();

				if (afterBodyStart != null)
				{
					writer.write(afterBodyStart);
					writer.newLine();
				}

				Utils.write(reader, writer);
				// Closed here too, so that a failed flush fails the edit before the copy.
				writer.close();
			}
			finally
			{
				Utils.close(reader);
				Utils.close(writer);
			}

			Utils.copy(tempFile, srcFile);
			tempFile.delete();
		}
		catch (final Exception e)
		{
			getMessager().printMessage(Diagnostic.Kind.ERROR,
				Utils.getStackTrace("ExceptionHandlerProcessor::Cannot inject ", e));
		}
	}

	/**
	 * Builds the source of constructor shape consNum, from 1 to 10; any other number yields just
	 * "\n". Arguments a shape does not take are filled from DEF_MSG, BDL_KEY or MSG_KEY, which is
	 * why the fields are injected before the constructors.
	 */
	private String createConstractors(final String className, final int consNum)
	{
		// The leading newline puts a blank line before the constructor and makes the header the
		// second piece when the text is split on newlines. Shape 2 for FooException gives
		// "\n\tpublic FooException(String message){\n\tsuper(message, BDL_KEY, MSG_KEY);\n\t}\n".
		final StringBuilder constractors = new StringBuilder("\n");
		switch (consNum)
		{
			case 1:
				constractors.append("\tpublic ").append(className).append("(){\n\tsuper(DEF_MSG, BDL_KEY, MSG_KEY);\n\t}\n");
				break;
			case 2:
				constractors.append("\tpublic ").append(className)
					.append("(String message){\n\tsuper(message, BDL_KEY, MSG_KEY);\n\t}\n");
				break;
			case 3:
				constractors.append("\tpublic ").append(className)
					.append("(String message, String messageKey){\n\tsuper(message, BDL_KEY, messageKey);\n\t}\n");
				break;
			case 4:
				constractors.append("\tpublic ").append(className)
					.append("(String message, String bundleKey, String messageKey){\n\tsuper(message, bundleKey, messageKey);\n\t}\n");
				break;
			case 5:
				constractors.append("\tpublic ").append(className)
					.append("(Throwable e){\n\tsuper(DEF_MSG, e, BDL_KEY, MSG_KEY);\n\t}\n");
				break;
			case 6:
				constractors.append("\tpublic ").append(className)
					.append("(Throwable e, String messageKey){\n\tsuper(DEF_MSG, e, BDL_KEY, messageKey);\n\t}\n");
				break;
			case 7:
				constractors.append("\tpublic ").append(className)
					.append("(Throwable e, String bundleKey, String messageKey){\n\tsuper(DEF_MSG, e, bundleKey, messageKey);\n\t}\n");
				break;
			case 8:
				constractors.append("\tpublic ").append(className)
					.append("(String message, Throwable e){\n\tsuper(message, e, BDL_KEY, MSG_KEY);\n\t}\n");
				break;
			case 9:
				constractors.append("\tpublic ").append(className)
					.append("(String message, Throwable e, String messageKey){\n\tsuper(message, e, BDL_KEY, messageKey);\n\t}\n");
				break;
			case 10:
				constractors.append("\tpublic ").append(className)
					.append("(String message, Throwable e, String bundleKey, String messageKey){\n\tsuper(message, e, bundleKey, messageKey);\n\t}\n");
				break;
		}

		return constractors.toString();
	}

	/**
	 * Fetches lines on output till serialVersionUID can be injected
	 * @param reader
	 * @param writer
	 * @throws Exception
	 */
	private String writeTillSerialVersionId(final BufferedReader reader, final BufferedWriter writer) throws Exception
	{
		// Returns the trimmed text that followed the class's opening brace on its line, or null,
		// and leaves the reader just past the serialVersionUID line, which has already been
		// written.
		String line;
		boolean classDecFound = false;

		// first out all lines till found class declaration
		while ((line = reader.readLine()) != null)
		{
			// Matching is textual. The first line of words such as modifiers followed by "class"
			// is taken as the declaration; a comment line is not. Every line above it is copied
			// unchanged.
			if (line.matches(Utils.CLASS_DECLARATION))
			{
				classDecFound = true;
				break;
			}

			writer.write(line);
			writer.newLine();
		}

		// write all till serialUID found or class body start found
		if (classDecFound)
		{
			do
			{
				// The declaration may span several lines; lines before the one holding the first
				// "{" are copied unchanged.
				int index = line.indexOf("{");
				if (index >= 0)
				{
					if (index > 0)
						writer.write(line.substring(0, index));
					writer.write("{");
					writer.newLine();
					// The text after the brace is taken from the declaration line, before line moves on.
					String afterBodyStart = null;
					if (line.length() > index + 1)
					{
						afterBodyStart = Utils.trimToNull(line.substring(index + 1));
					}

					// Only lines after the class brace are searched, so a serialVersionUID above
					// the brace is not used as the anchor.
					while ((line = reader.readLine()) != null)
					{
						if (line.contains("serialVersionUID"))
						{
							break;
						}

						writer.write(line);
						writer.newLine();
					}

					writer.write(line);
					writer.newLine();

					return afterBodyStart;
				}
				else
				{
					writer.write(line);
					writer.newLine();
				}
			}
			while ((line = reader.readLine()) != null);
		}

		// Reached when no line matches the class declaration or no "{" follows it; the caller
		// catches this and reports an error without touching the source.
		throw new Exception("Class body not found !!!");
	}

	/**
	 * Fetches lines on output till the BDL_KEY field declaration
	 * @param reader
	 * @param writer
	 * @throws Exception
	 */
	private String writeTillFields(final BufferedReader reader, final BufferedWriter writer) throws Exception
	{
		String line;
		boolean classDecFound = false;

		// first out all lines till found class declaration
		while ((line = reader.readLine()) != null)
		{
			if (line.matches(Utils.CLASS_DECLARATION))
			{
				classDecFound = true;
				break;
			}

			writer.write(line);
			writer.newLine();
		}

		// write all till BDL_KEY field found or class body start found
		if (classDecFound)
		{
			do
			{
				int index = line.indexOf("{");
				if (index >= 0)
				{
					if (index > 0)
						writer.write(line.substring(0, index));
					writer.write("{");
					writer.newLine();
					// The text after the brace is taken from the declaration line, before line moves on.
					String afterBodyStart = null;
					if (line.length() > index + 1)
					{
						afterBodyStart = Utils.trimToNull(line.substring(index + 1));
					}

					while ((line = reader.readLine()) != null)
					{
						// Matching is textual, so the line must contain this exact text with
						// single spaces, as createField writes it.
						if (line.contains("public static final String BDL_KEY"))
						{
							break;
						}

						writer.write(line);
						writer.newLine();
					}

					writer.write(line);
					writer.newLine();

					return afterBodyStart;
				}
				else
				{
					writer.write(line);
					writer.newLine();
				}
			}
			while ((line = reader.readLine()) != null);
		}

		throw new Exception("Class body not found !!!");
	}

	private String writeTillConstractorBody(final BufferedReader reader, final BufferedWriter writer,
		final String classname, final int constructorNum) throws Exception
	{
		// Copies the source up to a constructor of the requested shape and writes its header, then
		// leaves the reader so that the caller's statement becomes the body's first statement.
		// Returns the text that followed the class's opening brace, or null.
		String line;
		boolean classDecFound = false;
		// The header of the generated constructor, such as "\tpublic A(String message){".
		final String newHeader = createConstractors(classname, constructorNum).split("\n")[1];

		// first out all lines till found class declaration
		while ((line = reader.readLine()) != null)
		{
			if (line.matches(Utils.CLASS_DECLARATION))
			{
				classDecFound = true;
				break;
			}

			writer.write(line);
			writer.newLine();
		}

		// write lines till found class body and constractor
		if (classDecFound)
		{
			do
			{
				int index = line.indexOf("{");
				if (index >= 0)
				{
					if (index > 0)
						writer.write(line.substring(0, index));
					writer.write("{");
					writer.newLine();
					// The text after the brace is taken from the declaration line, before line moves on.
					String afterConstractorStart = null;
					if (line.length() > index + 1)
					{
						afterConstractorStart = Utils.trimToNull(line.substring(index + 1));
					}

					while ((line = reader.readLine()) != null)
					{
						// Shape 1 is recognised by "public " plus the class name and an empty
						// parameter list once whitespace is removed; its header is kept as
						// written.
						if (constructorNum == 1 && line.contains("public " + classname)
							&& line.replaceAll("\\s", "").contains("()"))
						{
							// A brace on the next line joins the header.
							if (!line.contains("{"))
							{
								line += "\n" + reader.readLine();
							}
							break;
						}
						else if (constructorNum > 1 && line.contains("public " + classname)
							&& paramTypes(newHeader).equals(paramTypes(line)))
						{
							// The header with the same parameter types is rewritten so its parameters
							// have the names the inserted super call uses. A brace on the next line
							// is dropped, since the new header holds one.
							if (!line.contains("{"))
							{
								reader.readLine();
							}
							// For shape 8, an existing "public FooException(final String msg,
							// Throwable cause) {" becomes "\tpublic FooException(String message,
							// Throwable e){", because paramTypes gives "String,Throwable," for
							// both.
							line = newHeader;
							break;
						}

						writer.write(line);
						writer.newLine();
					}

					// The header, original or rebuilt, is written without a newline, because the
					// caller's statement starts with "\n".
					writer.write(line);
					// The mark lets reset return to just after the header; only two ordinary lines
					// are read before any reset, well inside the 8 KB read-ahead limit.
					reader.mark(8 * 1024);
					line = reader.readLine();
					// One blank line after the header is skipped, so the check below looks at the
					// first line with content.
					if (line.trim().equals(""))
					{
						line = reader.readLine();
					}
					// A line ending in ";" counts as a statement; any other line, such as a
					// closing brace, is consumed, and bracketRequired makes the caller restore it.
					if (!line.endsWith(");") && !line.endsWith(";"))
					{
						bracketRequired = true;
					}
					else
					{
						writer.write("\n");
						// Only an old super call is replaced. Any other statement is read again, so
						// it follows the inserted super call.
						if (!line.trim().startsWith("super("))
						{
							// reset goes back to the mark, so the skipped blank line is read again
							// as well; an old super( line is not read again and so is dropped.
							reader.reset();
						}
					}

					return afterConstractorStart;
				}
				else
				{
					writer.write(line);
					writer.newLine();
				}
			}
			while ((line = reader.readLine()) != null);
		}

		throw new Exception("Class body not found !!!");
	}

	/**
	 * The parameter types of a constructor header, without names or packages: "public
	 * A(final String msg, java.lang.Throwable e) {" gives "String,Throwable,". Null without brackets.
	 */
	private String paramTypes(final String header)
	{
		// For "public A()" this returns the empty string, which never equals the result for a
		// shape 2 to 10 header, since each of those has parameters.
		final int start = header.indexOf('('), end = header.indexOf(')');
		if (start < 0 || end < start)
		{
			return null;
		}
		final StringBuilder types = new StringBuilder();
		for (final String param : header.substring(start + 1, end).split(","))
		{
			// The last word is the name, the one before it the type.
			final String[] words = param.trim().split("\\s+");
			// A parameter of a single word, such as the empty text between "()", adds nothing.
			if (words.length > 1)
			{
				final String type = words[words.length - 2];
				// Only the simple name after the last dot is kept, so java.lang.String and String
				// compare equal.
				types.append(type.substring(type.lastIndexOf('.') + 1)).append(',');
			}
		}
		return types.toString();
	}

	/**
	 * Reports whether any line of the class's source contains stmt as plain text; matches inside
	 * comments and string literals count too.
	 */
	private boolean statmentExists(final TypeMirror elementTM, final String stmt)
	{
		boolean stmtFound = false;

		try
		{
			final String fileName = elementTM.toString().replace(".", "/") + ".java";
			final File srcFile = Utils.getFile(getFiler(), "", fileName);
			BufferedReader reader;
			String line;

			// try to find statement
			reader = new BufferedReader(new FileReader(srcFile));
			while ((line = reader.readLine()) != null)
			{
				if (line.contains(stmt))
				{
					stmtFound = true;
					break;
				}
			}
			Utils.close(reader);
		}
		catch (final IOException e)
		{
		}

		// An IOException while opening or reading is swallowed and gives false, so the caller goes
		// on to attempt the edit, which reports its own error if the file cannot be opened.
		return stmtFound;
	}

	/**
	 * Inserts a Javadoc block right after the class's opening brace; it carries the current date
	 * from Utils.formatDate and the TechnicalTeam marker that process looks for.
	 */
	private void addComment(final TypeMirror elementTM)
	{
		try
		{
			final String fileName = elementTM.toString().replace(".", "/") + ".java";
			final File srcFile = Utils.getFile(getFiler(), "", fileName);
			final File tempFile = File.createTempFile("exchandler-", ".java");
			BufferedReader reader = null;
			BufferedWriter writer = null;

			try
			{
				reader = new BufferedReader(new FileReader(srcFile));
				writer = new BufferedWriter(new FileWriter(tempFile));
				final String afterBodyStart = writeTillClassBody(reader, writer);

				writer.newLine();
				writer.write("/**\n *\n * @since " + Utils.formatDate(new Date()) + "\n"
					+ " * @updatedBy TechnicalTeam [J.Smith]\n"
					+ " * @Note added new constractors to pass exception\n"
					+ " * constructors generated by ExceptionHandlerProcessor\n" + " */");
				writer.newLine();
				if (afterBodyStart != null)
				{
					writer.write(afterBodyStart);
					writer.newLine();
				}

				Utils.write(reader, writer);
				// Closed here too, so that a failed flush fails the edit before the copy.
				writer.close();
			}
			finally
			{
				Utils.close(reader);
				Utils.close(writer);
			}

			Utils.copy(tempFile, srcFile);
			tempFile.delete();
		}
		catch (final Exception e)
		{
			// A failure to add the comment is only a warning, unlike a failed field or constructor
			// edit, which is reported as an error.
			getMessager().printMessage(Diagnostic.Kind.WARNING,
				Utils.getStackTrace("ExceptionHandlerProcessor::Cannot inject comment", e));
		}
	}

	/**
	 * Fetches lines on output till class body reached
	 * @param reader
	 * @param writer
	 * @throws Exception
	 */
	private String writeTillClassBody(final BufferedReader reader, final BufferedWriter writer) throws Exception
	{
		// Used by injectField when the file has no serialVersionUID and by addComment; the reader
		// is left just after the line holding the class's opening brace.
		String line;
		boolean classDecFound = false;

		// first out all lines till found class declaration
		while ((line = reader.readLine()) != null)
		{
			if (line.matches(Utils.CLASS_DECLARATION))
			{
				classDecFound = true;
				break;
			}

			writer.write(line);
			writer.newLine();
		}

		// write lines till found class body start
		if (classDecFound)
		{
			do
			{
				int index = line.indexOf("{");
				if (index >= 0)
				{
					if (index > 0)
						writer.write(line.substring(0, index));
					writer.write("{");
					writer.newLine();

					String afterBodyStart = null;
					if (line.length() > index + 1)
					{
						afterBodyStart = Utils.trimToNull(line.substring(index + 1));
					}
					// For "public class A extends BaseException { int x;" this writes "public
					// class A extends BaseException {" and returns "int x;"; a line that ends at
					// the brace returns null.
					return afterBodyStart;
				}
				else
				{
					writer.write(line);
					writer.newLine();
				}
			}
			while ((line = reader.readLine()) != null);
		}

		throw new Exception("Class body not found !!!");
	}
}
