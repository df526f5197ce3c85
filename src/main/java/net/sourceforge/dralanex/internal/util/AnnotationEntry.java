/*
 * Records one annotation occurrence found by reflection, together with the class, constructor,
 * method or field it sits on and the type it was found in. Each constructor fills in one of the
 * four element fields, chosen by the element's kind, and annotatedElement returns whichever is
 * set. Equality and hash code use the annotation and the four element fields but not the declaring
 * type or element type. This is what lets AnnotationFinder drop repeats when it reaches the same
 * member more than once.
 */
package net.sourceforge.dralanex.internal.util;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class keeps track of the annotation and 
 * contains information about the annotated element
 * to which it is applied. The annotated element can be 
 * either a class, constructor, method, or field. 
 */
@SuppressWarnings("unchecked")
public class AnnotationEntry<A extends Annotation> {
    private A annotation;
    private ElementType elementType;
    private Class<?> declaringType;
    private Field field;
    private Method method;
    private Constructor<?> constructor;
    private Class<?> type;

    /**
     * Works out the element kind from the runtime class of element; anything other than a Class,
     * Constructor, Method or Field, such as a Package or null, is rejected with
     * IllegalArgumentException.
     */
    public AnnotationEntry(A annotation, Class<?> declaringType, 
        AnnotatedElement element)
    {            
        this.annotation = annotation;
        this.declaringType = declaringType;
         
        if (element instanceof Class) {
            type = (Class)element;
            elementType = ElementType.TYPE;
        } 
        else if (element instanceof Constructor) {
            constructor = (Constructor)element;
            elementType = ElementType.CONSTRUCTOR;
        }
        else if (element instanceof Method) {
            method = (Method)element;
            elementType = ElementType.METHOD;
        }
        else if (element instanceof Field) {
            field = (Field)element;
            elementType = ElementType.FIELD;
        }
        else {
            throw new IllegalArgumentException("Element " + element + " not supported");
        }
    }
    
    /**
     * Trusts the caller's elementType: the cast throws ClassCastException if element is of another
     * kind, and kinds outside the four supported ones, such as PARAMETER, reach the default
     * branch.
     */
    public AnnotationEntry(A annotation, Class<?> containingType, 
        ElementType elementType, AnnotatedElement element) {
        this.annotation = annotation;
        declaringType = containingType;
        this.elementType = elementType;

        switch (elementType) {
            case CONSTRUCTOR: constructor = (Constructor)element; break;
            case FIELD: field = (Field)element; break;
            case METHOD: method = (Method)element; break;
            case TYPE: type = (Class)element; break;

            default:
                throw new IllegalArgumentException(
                    "ElementType " + elementType + " not supported");
        }
    }

    public String toString() {
        return annotation + ":" + annotatedElement();
    }

    public A annotation() {
        return annotation;
    }

    public Class<?> declaringType() {
        return declaringType;
    }

    public ElementType elementType() {
        return elementType;
    }

    /**
     * Checks the fields in a fixed order and returns the first non-null one; each constructor sets
     * at most one, so the order does not change the result.
     */
    public AnnotatedElement annotatedElement() {
        if (field != null) {
            return field;
        }

        if (method != null) {
            return method;
        }

        if (constructor != null) {
            return constructor;
        }

        if (type != null) {
            return type;
        }

        // Reachable only when a null element was given to the second constructor, which leaves all
        // four fields null; toString then throws too.
        throw new IllegalStateException("ooh, didn't find the element");
    }

    public Field field() {
        return field;
    }

    public Method method() {
        return method;
    }

    public Constructor<?> constructor() {
        return constructor;
    }

    public Class<?> type() {
        return type;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AnnotationEntry)) {
            return false;
        }
        
        AnnotationEntry<?> other = (AnnotationEntry)obj;
        // Two entries for the same member found while searching different types are equal even
        // though their declaringType may differ.
        return annotation.equals(other.annotation) &&
            refEqual(type, other.type) &&
            refEqual(constructor, other.constructor) &&
            refEqual(method, other.method) &&
            refEqual(field, other.field);
    }
    
    public int hashCode() {
        // Sums the hashes of exactly the fields compared in equals, treating null as zero, so
        // equal entries hash alike.
        return hashOf(annotation) + hashOf(type) + hashOf(constructor) +
            hashOf(method) + hashOf(field);
    }

    private static boolean refEqual(Object one, Object two) {
        if (one == null && two == null) {
            return true;
        }
        
        // True when exactly one side is null; after the first check, passing this one leaves both
        // non-null for equals.
        if (one == null ^ two == null) {
            return false;
        }
        
        return one.equals(two);
    }

    private static int hashOf(Object obj) {
        if (obj == null) {
            return 0;
        }
        
        return obj.hashCode();
    }
}
