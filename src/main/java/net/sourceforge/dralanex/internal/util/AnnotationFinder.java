/*
 * Collects every occurrence of one runtime-retained annotation type on a class and its
 * constructors, methods and fields, and, depending on the settings, on its superclasses and
 * interfaces. The constructor fixes the annotation type and reads from its @Target which element
 * kinds to inspect. The setters choose traversal order and which kinds of types are searched,
 * taking effect on later calls to given. given validates the request and starts
 * addRecursivelyFrom, which walks the type hierarchy and calls addFrom on each type visited.
 * addFrom reflects over that type's own declared members and hands each to addFor, which appends
 * an AnnotationEntry unless an equal one is already listed.
 */
package net.sourceforge.dralanex.internal.util;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Finds all annotations of the given type on a type and, depending on
 * the inheritance support, on its super classes and interfaces.
 */
@SuppressWarnings("unchecked")
public class AnnotationFinder<A extends Annotation> {
    private Class<A> annotationType;
    private EnumSet<ElementType> elementTypes;

    /**
     * By default superclasses and interfaces are searched before the given type, and both classes
     * and interfaces contribute.
     */
    private InheritanceSupportType inheritanceSupport =
        InheritanceSupportType.SUPER_FIRST;
    private TypeSupportType typeSupport =
        TypeSupportType.CLASS_AND_INTERFACE;
    private ModifierSupportType modifierSupport =
        ModifierSupportType.PUBLIC;

    /**
     * Requires RUNTIME retention because reflection sees only annotations kept at run time; under
     * any other policy getAnnotation would find nothing.
     */
    public AnnotationFinder(Class<A> annotationType) {
        this.annotationType = annotationType;

        Retention retentionMetaAnnotation = annotationType.getAnnotation(Retention.class); 
        
        if (retentionMetaAnnotation == null ||
            retentionMetaAnnotation.value() == null ||
            retentionMetaAnnotation.value() != RetentionPolicy.RUNTIME)
        {
            throw new IllegalArgumentException(
                "Supplied annotation does not have runtime retention: " +
                    annotationType.getName());
        }

        Target targetMetaAnnotation = annotationType.getAnnotation(Target.class); 
        if (targetMetaAnnotation == null) {
            // Without @Target the annotation may sit on any declaration, so all four kinds this
            // finder inspects are searched.
            elementTypes = EnumSet.of(ElementType.FIELD, ElementType.METHOD,
                ElementType.CONSTRUCTOR, ElementType.TYPE);
        }
        else {
            // Copies the declared targets; kinds other than TYPE, CONSTRUCTOR, METHOD and FIELD
            // may be stored, but addFrom never looks at them.
            ElementType[] elementTypeArray = targetMetaAnnotation.value();
            elementTypes = EnumSet.noneOf(ElementType.class);
            
            for (ElementType elementType: elementTypeArray) {
                elementTypes.add(elementType);
            }
        }
    }
    
    public InheritanceSupportType getInheritanceSupport() {
        return inheritanceSupport;
    }

    public void setInheritanceSupport(InheritanceSupportType inheritanceSupport) {
        this.inheritanceSupport = inheritanceSupport;
    }

    public TypeSupportType getTypeSupport() {
        return typeSupport;
    }

    public void setTypeSupport(TypeSupportType typeSupport) {
        this.typeSupport = typeSupport;
    }

    public ModifierSupportType getModifierSupport() {
        return modifierSupport;
    }

    public void setModifierSupport(ModifierSupportType modifierSupport) {
        this.modifierSupport = modifierSupport;
    }

    public List<AnnotationEntry<A>> given(Class<?> type) {
        if (type == null) {
            throw new NullPointerException("type must not be null");
        }
        
        if (type.isArray()) {
            throw new IllegalArgumentException("Arrays not supported");
        }
        
        // With INTERFACE_ONLY a class contributes nothing itself, and with NONE no interface can
        // be reached from it, so the search could only come back empty.
        if (!type.isInterface() &&
            typeSupport == TypeSupportType.INTERFACE_ONLY &&
            inheritanceSupport == InheritanceSupportType.NONE)
        {
            throw new IllegalArgumentException(
                "Not possible to discover interfaces without inheritance " +
                    "when given a class to search");
        }
        
        // An interface has no superclass and its super types are interfaces, so CLASS_ONLY could
        // find nothing.
        if (type.isInterface() &&
            typeSupport == TypeSupportType.CLASS_ONLY)
        {
            throw new IllegalArgumentException(
                "Not possible to discover classes given an interface to search");
        }

        // A new list on each call means the finder keeps no results between searches.
        List<AnnotationEntry<A>> list = new ArrayList<AnnotationEntry<A>>();
        addRecursivelyFrom(list, type);
        return list;
    }
    
    /**
     * The recursion ends when getSuperclass() returns null, which happens for Object and for
     * interfaces. An interface reached along several paths is visited once per path, and addFor
     * lists its entries once.
     */
    private void addRecursivelyFrom(List<AnnotationEntry<A>> list, Class<?> type) {
        if (type == null) {
            return;
        }
        
        // Under CLASS_ONLY, interfaces met while walking a class's hierarchy are pruned together
        // with their superinterfaces.
        if (type.isInterface() &&
            typeSupport == TypeSupportType.CLASS_ONLY)
        {
            return;
        }
        
        // first with super
        if (inheritanceSupport == InheritanceSupportType.SUPER_FIRST) {
            // SUPER_FIRST example: for class B extends A implements I, where A implements nothing,
            // types are added in the order Object, A, I, B, so entries of the most general types
            // come first.
            Class<?> superType = type.getSuperclass();
            addRecursivelyFrom(list, superType);
            
            // next with interface
            if (typeSupport != TypeSupportType.CLASS_ONLY) {
                for (Class<?> interfaceType: type.getInterfaces()) {
                    addRecursivelyFrom(list, interfaceType);
                }
            }
        }
        
        // this type
        addFrom(list, type);

        // then with super
        if (inheritanceSupport == InheritanceSupportType.SUB_FIRST) {
            // Under SUB_FIRST the same example gives B, A, Object, I: each type comes before its
            // superclass chain, and its interfaces come after that whole chain. Under NONE neither
            // branch runs and only the given type is searched.
            Class<?> superType = type.getSuperclass();
            addRecursivelyFrom(list, superType);
            
            // next with interface
            if (typeSupport != TypeSupportType.CLASS_ONLY) {
                for (Class<?> interfaceType: type.getInterfaces()) {
                    addRecursivelyFrom(list, interfaceType);
                }
            }
        }
    }
    
    /**
     * Looks only at members declared by this type itself, public or not; inherited ones are found
     * when the recursion visits the type that declares them.
     */
    private void addFrom(List<AnnotationEntry<A>> list, Class<?> type) {
        // Under INTERFACE_ONLY classes are still walked so their interfaces are reached, but they
        // add no entries themselves.
        if (!type.isInterface() &&
            typeSupport == TypeSupportType.INTERFACE_ONLY)
        {
            return;
        }

        if (elementTypes.contains(ElementType.TYPE)) {
            // Entries for the type itself get a null declaring type, unlike member entries, which
            // record the type being searched.
            addFor(list, null, ElementType.TYPE, type);
        }
        
        if (elementTypes.contains(ElementType.CONSTRUCTOR)) {
            // Reflection returns these arrays in no particular order, so the order of entries
            // within one type is not fixed.
            for (Constructor<?> constructor: type.getDeclaredConstructors()) {
                addFor(list, type, ElementType.CONSTRUCTOR, constructor);
            }
        }
        
        if (elementTypes.contains(ElementType.METHOD)) {
            for (Method method: type.getDeclaredMethods()) {
                addFor(list, type, ElementType.METHOD, method);
            }
        }
        
        if (elementTypes.contains(ElementType.FIELD)) {
            for (Field field: type.getDeclaredFields()) {
                addFor(list, type, ElementType.FIELD, field);
            }
        }
    }
    
    private void addFor(List<AnnotationEntry<A>> list, Class<?> containingType, 
        ElementType elementType, AnnotatedElement annotatedElement) {
        // For a Class this also returns an annotation inherited from a superclass when the
        // annotation type is marked @Inherited, so a subclass and its superclass can each yield a
        // TYPE entry.
        A annotation = annotatedElement.getAnnotation(annotationType);
        
        if (annotation != null) {
            AnnotationEntry<A> entry = new AnnotationEntry<A>(
                annotation, containingType, elementType, annotatedElement);

            // The first occurrence keeps its position and declaring type; later equal entries are
            // dropped.
            if (!containsEntry(list, entry)) {
                list.add(entry);
            }
        }
    }
    
    private boolean containsEntry(List<AnnotationEntry<A>> list, AnnotationEntry<A> ref) {
        // This is a linear scan using AnnotationEntry.equals, so adding n entries costs on the
        // order of n squared comparisons.
        return list.contains(ref);
    }
}
