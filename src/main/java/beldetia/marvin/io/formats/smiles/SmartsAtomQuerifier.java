/*
 * Turns one SMARTS atom expression into query settings on a MolAtom. setQuerystr parses the text
 * with SmartsAtomTreeParser and runs a fixed series of passes over the parse tree
 * (applyQueryToNode). Each pass recognizes a pattern, records a value in the queryProps slots and,
 * when the value is accepted, marks the consumed node as converted. applyToAtom then copies the
 * slots onto the atom, and the text returned by the tree's toSmartsAtom becomes the atom's query
 * string. The fields atomNumbers, atomCount, listType and queryProps are scratch state shared by
 * all passes, so setQuerystr builds a fresh querifier for every call. setSMARTS first tries the
 * SMILES import module and falls back to setQuerystr, and the static hasSMARTSProps helpers report
 * which query properties an atom already carries.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MFileFormat;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.modules.smarts.TokenMgrError;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.ExtraAtomProperties;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

/**
 * Parses SMARTS atom expressions and stores the constraints they express
 * as query properties of a MolAtom.
 */
// Parse tree node ids used here: 1 = AND, 2 = OR, 3 = already converted,
// 4 = negation, 5 = atom primitive, 6 = element symbol,
// 8 = recursive SMARTS, 9 = atom map.
public class SmartsAtomQuerifier implements SmartsAtomTreeParserTreeConstants
{
  /**
   * Atomic numbers gathered for a list or negated list; only the first atomCount entries are
   * valid. The array is created lazily with MAX_ENTRIES capacity, or replaced by the exact-length
   * array from extractAtomNumbers, and is handed to atom.setList together with atomCount.
   */
  private int[] atomNumbers;

  /**
   * Symbols gathered from OR nodes in child order, with negated "#n" entries written as "!#n",
   * joined by commas for comparison with the alias patterns.
   */
  private String[] atomSymbols;

  /**
   * Count of valid entries in atomNumbers or atomSymbols; each pass that starts collecting resets
   * it to zero first.
   */
  private int atomCount;

  /**
   * Aromaticity code shared by every member of an OR list, agreed in extractAtomNumbers and stored
   * as PROP_AROMATIC by applyAtomList; -1 means no member has been seen.
   */
  private int listType = -1;

  /**
   * Capacity of the lazily created collection arrays; negated "#n" entries stop being collected
   * once atomCount reaches it.
   */
  private static final int MAX_ENTRIES = 256;

  /**
   * One slot per PROP_ index; initQueryProps fills every slot with UNSET, setQueryProp writes them
   * and applyToAtom reads them.
   */
  private int[] queryProps;

  /**
   * Alias name picked by replaceIfMatches, written to the atom only when the atomic number slot
   * holds 136.
   */
  private String aliasString;

  /**
   * Marker for an empty slot; applyToAtom skips any slot that still holds it.
   */
  private static final int UNSET = -10000;

  /**
   * Length of queryProps, which must exceed the largest PROP_ index, 12.
   */
  private static final int PROP_COUNT = 13;

  private static final int PROP_ATNO = 0;

  private static final int PROP_CHARGE = 1;

  private static final int PROP_ATOM_MAP = 2;

  private static final int PROP_MASS = 3;

  private static final int PROP_AROMATIC = 4;

  private static final int PROP_H_COUNT = 5;

  private static final int PROP_RING_R = 6;

  private static final int PROP_RING_SIZE = 7;

  private static final int PROP_VALENCE = 8;

  private static final int PROP_CONNECTIVITY = 9;

  private static final int PROP_DEGREE = 10;

  private static final int PROP_IMPLICIT_H = 11;

  private static final int PROP_RESERVED = 12;

  /**
   * True by default. In this mode a bare "H" in certain positions is read as a hydrogen atom, with
   * a warning, rather than as an H count; setQuerystr with version 1 turns it off.
   */
  private boolean marvinCompMode = true;

  /**
   * The expression being parsed, kept only so warnAmbiguousHydrogen can quote it.
   */
  private String smartsText = null;

  /**
   * Prefixes that normalizeBracket recognizes at the start of a recursive SMARTS. "Cl" and "Br"
   * come before "C" and "B" so that startsWith picks the longer symbol: "Clc1ccccc1" yields
   * "[Cl]", not "[C]".
   */
  private static String[] organicSymbols = new String[]{"*", "Cl", "cl", "Br", "br", "B", "b", "C", "c", "N", "n", "O", "o", "P", "p", "S", "s", "F", "f", "I", "i"};

  /**
   * Single-letter primitives that are tried only after every organicSymbols prefix has failed.
   */
  private static String[] aromaticSymbols = new String[]{"a", "A", "r", "R", "H", "h"};

  public boolean isMarvinCompMode()
  {
    return marvinCompMode;
  }

  /**
   * A null expression returns null and leaves the atom untouched. Parser exceptions propagate to
   * the caller. initQueryProps must run before the passes, because setQueryProp reads the slots,
   * and applyToAtom runs only after every pass has had its chance to fill them.
   */
  private static String parseAndApply(SmartsAtomQuerifier querifier, MolAtom atom,
                                      String smarts) throws ParseException
  {
    if (smarts == null)
    {
      return null;
    }
    StringReader strReader = new StringReader(smarts);
    SmartsAtomTreeParser parser = new SmartsAtomTreeParser(strReader);
    SimpleNode rootNode = parser.parseSmartsAtomExpression();
    querifier.smartsText = smarts;
    querifier.initQueryProps();
    querifier.applyQueryToNode(rootNode, atom);
    querifier.applyToAtom(atom);
    return rootNode.toSmartsAtom();
  }

  /**
   * The order of passes matters. markHydrogen first rewrites each "H" into either an element "#1"
   * or a primitive "H1", so later passes see no bare "H". replaceWithMarvinSymbol and
   * applyAtomNodes may set PROP_ATNO, after which the list and simplify passes return early.
   * Recursive SMARTS and common OR terms call back into this method and add to the same slots.
   */
  private void applyQueryToNode(SimpleNode rootNode, MolAtom atom)
          throws ParseException
  {
    markHydrogen(rootNode, false);
    replaceWithMarvinSymbol(rootNode);
    applyAtomNodes(rootNode, atom);
    applyAtomNumberList(rootNode, atom);
    applyPropertyNodes(rootNode, atom);
    applyAromaticPair(rootNode, atom);
    processAlternatives(rootNode, atom);
    simplifyElementNode(rootNode, atom);
  }

  /**
   * Handles an OR whose branches are all elements with one atomic number, such as "C,c".
   * extractAtomNumbers rejects that list because the aromaticities differ (2 and 1), so this pass
   * records atno 6 and, because both letter cases appear, aromaticity 3.
   */
  private void simplifyElementNode(SimpleNode rootNode, MolAtom atom)
  {
    if (isPropSet(PROP_ATNO))
    {
      return;
    }
    switch (rootNode.getId())
    {
      case JJTAND:
        for (int i = 0; i < rootNode.jjtGetNumChildren(); ++i)
        {
          simplifyElementNode((SimpleNode) rootNode.jjtGetChild(i), atom);
        }
        break;

      case JJTOR:
        int firstAtno = -1;
        boolean hasAromatics = false;
        boolean hasAliphatics = false;
        boolean onlyElements = true;
        for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
        {
          SimpleNode child = (SimpleNode) rootNode.jjtGetChild(i);
          if (child.getId() != JJTELEMENT)
          {
            onlyElements = false;
            break;
          }
          String value = child.getValue();
          int atno;
          if ("*".equals(value))
          {
            // "*" maps to 131, the same value applyAtomSymbol uses; a "#n" branch sets both flags
            // because it fixes no aromaticity.
            atno = 131;
          } else if (value.charAt(0) == '#')
          {
            hasAliphatics = true;
            hasAromatics = true;
            atno = Integer.parseInt(value.substring(1));
          } else
          {
            atno = PeriodicSystem.getAtomicNumber(value);
            if (Character.isUpperCase(value.charAt(0)))
            {
              hasAliphatics = true;
            } else if (Character.isLowerCase(value.charAt(0)))
            {
              hasAromatics = true;
            }
          }
          // The first branch fixes the expected number, and any branch with a different number
          // abandons the simplification.
          if (firstAtno == -1)
          {
            firstAtno = atno;
          } else if (firstAtno != atno)
          {
            onlyElements = false;
            break;
          }
        }
        // The atomic number is recorded even when the aromatic slot rejects the new value, but the
        // node is marked converted only when the aromatic value is accepted.
        if (onlyElements)
        {
          setQueryProp(PROP_ATNO, firstAtno);
          boolean changed = false;
          if (hasAromatics && hasAliphatics)
          {
            changed = setQueryProp(PROP_AROMATIC, 3);
          } else if (hasAromatics)
          {
            changed = setQueryProp(PROP_AROMATIC, 1);
          } else if (hasAliphatics)
          {
            changed = setQueryProp(PROP_AROMATIC, 2);
          }
          if (changed)
          {
            rootNode.setId(JJTCONVERTED);
          }
        }
        break;
    }
  }

  /**
   * Descends through AND nodes only; each OR met on the way is expanded, while other node kinds
   * are left alone.
   */
  private void processAlternatives(SimpleNode rootNode, MolAtom atom)
          throws ParseException
  {
    if (rootNode.getId() == JJTAND)
    {
      for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
      {
        processAlternatives((SimpleNode) rootNode.jjtGetChild(i), atom);
      }
    } else if (rootNode.getId() == JJTOR)
    {
      expandAlternatives(rootNode, atom);
    }
  }

  /**
   * Enumerates every combination that picks one term from each OR branch, like an odometer with
   * the last branch turning fastest. When all picked terms are equal, that term holds whichever
   * branch matches, so it is applied to the atom directly. Example: "C&R,c&R" has branches [C,R]
   * and [c,R]; the combination (1,1) picks R twice, and R is recorded as a ring property.
   */
  private void expandAlternatives(SimpleNode rootNode, MolAtom atom)
          throws ParseException
  {
    // maxIndices holds the number of choices per branch: the AND child's child count, or 1 for a
    // non-AND branch. The loop below therefore runs once per product of these counts, for example
    // 2×3 = 6 times.
    SimpleNode[] andNodes = new SimpleNode[rootNode.jjtGetNumChildren()];
    int[] indices = new int[andNodes.length];
    int[] maxIndices = new int[indices.length];

    for (int i = 0; i < andNodes.length; i++)
    {
      indices[i] = 0;
      SimpleNode orChildNode = (SimpleNode) rootNode.jjtGetChild(i);
      if (orChildNode.getId() == JJTAND)
      {
        maxIndices[i] = orChildNode.jjtGetNumChildren();
      } else
      {
        maxIndices[i] = 1;
      }
      andNodes[i] = rootNode.getANDGrandChild(i, 0);
    }
    boolean alternativesFinished = false;
    while (!alternativesFinished)
    {
      boolean identical = true;
      // With a single branch this loop does not run, so identical stays true and the lone term is
      // applied.
      for (int i = 0; i < andNodes.length - 1; i++)
      {
        if (!andNodes[i].equals(andNodes[i + 1]))
        {
          identical = false;
          break;
        }
      }
      if (identical)
      {
        // The common term goes through the full pass sequence; if it ends up converted, every
        // equal copy in the other branches is marked too.
        applyQueryToNode(andNodes[0], atom);
        if (andNodes[0].getId() == JJTCONVERTED)
        {
          for (int i = 0; i < andNodes.length; i++)
          {
            andNodes[i].setId(JJTCONVERTED);
          }
        }
      }
      // Advances the last index and carries leftward. Each position that wraps is reset to its
      // first term, and a carry past position 0 leaves loopIdx at -1, which ends the enumeration.
      int loopIdx = andNodes.length - 1;
      indices[loopIdx]++;
      while (loopIdx >= 0 && indices[loopIdx] == maxIndices[loopIdx])
      {
        indices[loopIdx] = 0;
        andNodes[loopIdx] = rootNode.getANDGrandChild(loopIdx, 0);
        loopIdx--;
        if (loopIdx >= 0)
        {
          indices[loopIdx]++;
        }
      }
      alternativesFinished = loopIdx == -1;
      if (!alternativesFinished)
      {
        // Only the position that advanced without wrapping needs its picked term refreshed.
        andNodes[loopIdx] = rootNode.getANDGrandChild(loopIdx, indices[loopIdx]);
      }
    }
  }

  /**
   * Handles an AND of negated atomic numbers. For example, "!#6&!#7" collects [6,7] and records
   * atno 129 with that list. The exact pair {1,6}, in either order, records 132 instead. This pass
   * does nothing once an atomic number is already set.
   */
  private void applyAtomNumberList(SimpleNode rootNode, MolAtom atom)
  {
    if (isPropSet(PROP_ATNO))
    {
      return;
    }
    atomCount = 0;
    collectAtomNumbers(rootNode);

    if (atomCount == 0)
    {
      return;
    }
    removeDuplicateAtoms();
    if (atomCount == 2 && (atomNumbers[0] == 1 && atomNumbers[1] == 6 || atomNumbers[0] == 6 && atomNumbers[1] == 1))
    {
      setQueryProp(PROP_ATNO, 132);
    } else
    {
      setQueryProp(PROP_ATNO, 129);
    }
  }

  /**
   * Visits only NOT and AND nodes. A NOT over a "#n" element, or in compatibility mode over the
   * primitive "H", adds its number and is marked converted, so it drops out of the remaining tree
   * work; entries beyond MAX_ENTRIES are left as they are.
   */
  private void collectAtomNumbers(SimpleNode rootNode)
  {
    if (isPropSet(PROP_ATNO))
    {
      return;
    }
    if (rootNode.getId() == JJTNOT)
    {
      SimpleNode child = (SimpleNode) rootNode.jjtGetChild(0);
      if (child.getId() == JJTELEMENT)
      {
        String value = child.getValue();
        if (value.charAt(0) == '#' && atomCount < MAX_ENTRIES)
        {
          int atno = Integer.parseInt(value.substring(1));
          rootNode.setId(JJTCONVERTED);
          if (atomNumbers == null)
          {
            atomNumbers = new int[MAX_ENTRIES];
          }
          atomNumbers[atomCount] = atno;
          atomCount++;
        }
      } else
      {
        if (marvinCompMode && child.getId() == JJTPRIMITIVE && "H".equals(child.getValue()) && atomCount < MAX_ENTRIES)
        {
          rootNode.setId(JJTCONVERTED);
          warnAmbiguousHydrogen();
          if (atomNumbers == null)
          {
            atomNumbers = new int[MAX_ENTRIES];
          }
          atomNumbers[atomCount] = 1;
          atomCount++;
        }
      }
    } else if (rootNode.getId() == JJTAND)
    {
      for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
      {
        collectAtomNumbers((SimpleNode) rootNode.jjtGetChild(i));
      }
    }
  }

  /**
   * Walks OR nodes and appends element values, plus negated "#n" values written as "!#n", so that
   * replaceWithMarvinSymbol can compare texts such as "#1,!#6". Other node kinds add nothing.
   */
  private void collectAtomSymbols(SimpleNode rootNode)
  {
    if (isPropSet(PROP_ATNO))
    {
      return;
    }
    if (rootNode.getId() == JJTNOT)
    {
      SimpleNode child = (SimpleNode) rootNode.jjtGetChild(0);
      if (child.getId() != JJTELEMENT || child.getValue().charAt(0) != '#' || atomCount >= MAX_ENTRIES)
      {
        return;
      }
      if (atomSymbols == null)
      {
        atomSymbols = new String[MAX_ENTRIES];
      }
      atomSymbols[atomCount] = "!" + child.getValue();
      atomCount++;
    } else if (rootNode.getId() == JJTELEMENT)
    {
      if (atomSymbols == null)
      {
        atomSymbols = new String[MAX_ENTRIES];
      }
      atomSymbols[atomCount] = rootNode.getValue();
      atomCount++;
    } else if (rootNode.getId() == JJTOR)
    {
      for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
      {
        collectAtomSymbols((SimpleNode) rootNode.jjtGetChild(i));
      }
    }
  }

  /**
   * Returns true only for a NOT over "#n" (or over "H" in compatibility mode), or for an AND whose
   * children all qualify recursively; each qualifying number is appended to atomNumbers. For
   * example, "!#6&!#7" gives true with [6,7], while "!#6&R" gives false when it reaches R. The
   * caller resets atomCount before calling.
   */
  private boolean hasOnlyAtomNumbers(SimpleNode rootNode)
  {
    if (isPropSet(PROP_ATNO))
    {
      return false;
    }
    if (rootNode.getId() == JJTNOT)
    {
      SimpleNode child = (SimpleNode) rootNode.jjtGetChild(0);
      if (child.getId() == JJTELEMENT)
      {
        String value = child.getValue();
        if (value.charAt(0) == '#' && atomCount < MAX_ENTRIES)
        {
          int atno = Integer.parseInt(value.substring(1));
          if (atomNumbers == null)
          {
            atomNumbers = new int[MAX_ENTRIES];
          }
          atomNumbers[atomCount] = atno;
          atomCount++;
          return true;
        } else
        {
          // A negated element that is not written as "#n" discards everything collected so far.
          atomNumbers = null;
          atomCount = 0;
          return false;
        }
      } else
      {
        if (marvinCompMode && child.getId() == JJTPRIMITIVE && "H".equals(child.getValue()) && atomCount < MAX_ENTRIES)
        {
          if (atomNumbers == null)
          {
            atomNumbers = new int[MAX_ENTRIES];
          }
          atomNumbers[atomCount] = 1;
          atomCount++;
          return true;
        }
      }
    } else if (rootNode.getId() == JJTAND)
    {
      for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
      {
        if (hasOnlyAtomNumbers((SimpleNode) rootNode.jjtGetChild(i)))
        {
          if (i == rootNode.jjtGetNumChildren() - 1)
          {
            return true;
          }
          continue;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Descends through AND nodes only, so property primitives under OR or NOT are not applied here
   * and remain in the query text.
   */
  private void applyPropertyNodes(SimpleNode rootNode, MolAtom atom)
          throws ParseException
  {
    switch (rootNode.getId())
    {
      case JJTAND:
        for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
        {
          applyPropertyNodes((SimpleNode) rootNode.jjtGetChild(i), atom);
        }
        break;

      case JJTPRIMITIVE:
        applyChargeOrCountNode(rootNode, atom);
        break;

      case JJTRECURSIVE:
        applyRecursiveQuery(rootNode, atom);
        break;

      case JJTMAP:
        // An atom map is recorded only when it is positive and the slot is still free; otherwise
        // the node stays unconverted.
        int atomMap = Integer.parseInt(rootNode.getValue());
        if (atomMap > 0 && setQueryProp(PROP_ATOM_MAP, atomMap))
        {
          rootNode.setId(JJTCONVERTED);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Parses the recursive expression after normalizeBracket has cut it down to its leading atom,
   * and applies that atom's constraints into the same slots as the outer expression. For example,
   * "(Cc1ccccc1)" becomes "[C]".
   */
  private void applyRecursiveQuery(SimpleNode rootNode, MolAtom atom)
          throws ParseException
  {
    String recQueryString = rootNode.getValue();
    recQueryString = normalizeBracket(recQueryString);
    StringReader strReader = new StringReader(recQueryString);
    SmartsAtomTreeParser parser = new SmartsAtomTreeParser(strReader);
    SimpleNode recJJTree = parser.parseSmartsAtomExpression();
    applyQueryToNode(recJJTree, atom);
  }

  /**
   * Skips leading "(" characters. If the remainder starts with "[", it is returned whole;
   * otherwise the first matching organic or aromatic symbol is returned in brackets. If nothing
   * matches, the input is returned unchanged, parentheses included.
   */
  private String normalizeBracket(String recQueryString)
  {
    int i = 0;
    while (recQueryString.charAt(i) == '(' && i < recQueryString.length())
    {
      i++;
    }
    String stripped;
    // Keeps the original text when no parenthesis was skipped or when the whole string was
    // parentheses.
    if (i > 0 && i < recQueryString.length())
    {
      stripped = recQueryString.substring(i);
    } else
    {
      stripped = recQueryString;
    }
    if (stripped.startsWith("["))
    {
      return stripped;
    } else
    {
      for (i = 0; i < organicSymbols.length; i++)
      {
        if (stripped.startsWith(organicSymbols[i]))
        {
          return "[" + organicSymbols[i] + "]";
        }
      }
      for (i = 0; i < aromaticSymbols.length; i++)
      {
        if (stripped.startsWith(aromaticSymbols[i]))
        {
          return "[" + aromaticSymbols[i] + "]";
        }
      }
      return recQueryString;
    }
  }

  /**
   * Dispatches on the first character of a primitive. Digits give a mass; "R", "r", "D", "X", "v",
   * "h" and "H" take their count from the following digits, or a default when the letter stands
   * alone (256 for "R", 1 for the others); "a" and "A" give aromaticity 1 and 2.
   */
  private void applyChargeOrCountNode(SimpleNode rootNode, MolAtom atom)
  {
    String nodeVal = rootNode.getValue();
    int sign = 1;
    switch (nodeVal.charAt(0))
    {
      case '9':
      case '8':
      case '7':
      case '6':
      case '5':
      case '4':
      case '3':
      case '2':
      case '1':
      case '0':
        setQueryProp(PROP_MASS, Integer.parseInt(rootNode.getValue()));
        rootNode.setId(JJTCONVERTED);
        break;


      // "R5" records 5 in the R slot, while a bare "R" records 256.
      case 'R':
        if (rootNode.getValue().length() == 1)
        {
          setQueryProp(PROP_RING_R, 256);
        } else
        {
          setQueryProp(PROP_RING_R, Integer.parseInt(rootNode.getValue().substring(
                  1)));
        }
        rootNode.setId(JJTCONVERTED);
        break;

      case 'r':
        if (rootNode.getValue().length() == 1)
        {
          setQueryProp(PROP_RING_R, 256);
        } else
        {
          setQueryProp(PROP_RING_SIZE, Integer.parseInt(rootNode.getValue().
                  substring(
                          1)));
        }
        rootNode.setId(JJTCONVERTED);
        break;

      case 'D':
        int count;
        if (rootNode.getValue().length() == 1)
        {
          count = 1;
        } else
        {
          count = Integer.parseInt(rootNode.getValue().substring(1));
        }
        setQueryProp(PROP_DEGREE, count);
        rootNode.setId(JJTCONVERTED);
        break;

      case 'X':
        if (rootNode.getValue().length() == 1)
        {
          count = 1;
        } else
        {
          count = Integer.parseInt(rootNode.getValue().substring(1));
        }
        setQueryProp(PROP_CONNECTIVITY, count);
        rootNode.setId(JJTCONVERTED);
        break;

      case 'v':
        if (rootNode.getValue().length() == 1)
        {
          count = 1;
        } else
        {
          count = Integer.parseInt(rootNode.getValue().substring(1));
        }
        setQueryProp(PROP_VALENCE, count);
        rootNode.setId(JJTCONVERTED);
        break;

      case 'a':
        setQueryProp(PROP_AROMATIC, 1);
        rootNode.setId(JJTCONVERTED);
        break;

      case 'A':
        setQueryProp(PROP_AROMATIC, 2);
        rootNode.setId(JJTCONVERTED);
        break;

      case 'h':
        if (rootNode.getValue().length() == 1)
        {
          count = 1;
        } else
        {
          count = Integer.parseInt(rootNode.getValue().substring(1));
        }
        setQueryProp(PROP_IMPLICIT_H, count);
        rootNode.setId(JJTCONVERTED);
        break;

      case 'H':
        // In compatibility mode, a bare "H" becomes a hydrogen atom only while no atomic number is
        // set; "H2", or "H" after an element, becomes an H count.
        if (marvinCompMode && "H".equals(nodeVal) && !isPropSet(PROP_ATNO))
        {
          setQueryProp(PROP_ATNO, 1);
          rootNode.setId(JJTCONVERTED);
          warnAmbiguousHydrogen();
          break;
        } else
        {
          if (rootNode.getValue().length() == 1)
          {
            count = 1;
          } else
          {
            count = Integer.parseInt(rootNode.getValue().substring(1));
          }
          setQueryProp(PROP_H_COUNT, count);
          rootNode.setId(JJTCONVERTED);
          break;

        }
      // "-" sets the sign and falls through into the "+" case. "+" gives 1 and "-2" gives -2,
      // while repeated signs count characters, so "++" gives 2 and "--" gives -2. A zero charge
      // such as "+0" is neither recorded nor converted.
      case '-':
        sign = -1;
      case '+':
        int chargeValue = sign;
        if (rootNode.getValue().length() != 1)
        {
          if ("+-".indexOf(rootNode.getValue().charAt(1)) == -1)
          {
            chargeValue = sign * Integer.parseInt(rootNode.getValue().substring(1));
          } else
          {
            chargeValue = sign * rootNode.getValue().length();
          }
        }

        if (chargeValue != 0)
        {
          setQueryProp(PROP_CHARGE, chargeValue);
          rootNode.setId(JJTCONVERTED);
        }
        break;
    }
  }

  /**
   * Written to standard error each time a bare "H" is reinterpreted as a hydrogen atom, quoting
   * the whole expression.
   */
  private void warnAmbiguousHydrogen()
  {
    System.err.println("WARNING: smarts import: ambiguous meaning of \"H\" in "
            + smartsText + ". \n"
            + "\"H\" is now interpreted as Hydrogen atom, not total H count!"
            + "\nTo avoid this warning message, please use \"H1\" for hydrogen count and"
            + "\n\"#1\" for H atom. Or to force H count in this situation, "
            + "please use import option \"d\".");
  }

  /**
   * Descends through AND nodes only, sending each OR list and each single element symbol to its
   * own handler.
   */
  private void applyAtomNodes(SimpleNode rootNode, MolAtom atom)
  {
    switch (rootNode.getId())
    {
      case JJTAND:
        for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
        {
          applyAtomNodes((SimpleNode) rootNode.jjtGetChild(i), atom);
        }
        break;

      case JJTOR:
        applyAtomList(rootNode, atom);
        break;

      case JJTELEMENT:
        applyAtomSymbol(rootNode, atom);
        break;
    }
  }

  /**
   * "*" is handled only in compatibility mode. "#n" gives aromaticity 3, a lowercase symbol gives
   * 1 and an uppercase one gives 2, and non-positive atomic numbers are ignored. For example,
   * "#6&a" first records 6 with aromaticity 3, and the later "a" may replace the 3 with 1.
   */
  private void applyAtomSymbol(SimpleNode rootNode, MolAtom atom)
  {
    int aromaticity;
    int atomNum;
    String symbol = rootNode.getValue();
    if ("*".equals(symbol))
    {
      if (!marvinCompMode)
      {
        return;
      }
      if (setQueryProp(PROP_ATNO, 131))
      {
        rootNode.setId(JJTCONVERTED);
      }
      return;
    }
    if (symbol.charAt(0) == '#')
    {
      aromaticity = 3;
      atomNum = Integer.parseInt(symbol.substring(1));
    } else
    {
      if (Character.isLowerCase(symbol.charAt(0)))
      {
        aromaticity = 1;
      } else
      {
        aromaticity = 2;
      }
      atomNum = PeriodicSystem.getAtomicNumber(symbol);
    }
    if (atomNum <= 0)
    {
      return;
    }
    int elementCount = 0;
    // The atomic number counts as handled when newly accepted or when it equals the one already
    // stored; the node is converted only if the aromaticity is accepted as well.
    if (setQueryProp(PROP_ATNO, atomNum) || queryProps[PROP_ATNO] == atomNum)
    {
      elementCount++;
    }
    if (setQueryProp(PROP_AROMATIC, aromaticity))
    {
      elementCount++;
    }
    if (elementCount == 2)
    {
      rootNode.setId(JJTCONVERTED);
    }
  }

  /**
   * A list that shrinks to one distinct number records a plain atomic number. Several numbers
   * record 128 and keep the list in atomNumbers/atomCount for applyToAtom. For example, "N,O"
   * gives [7,8], aromaticity 2, and the node is converted.
   */
  private boolean applyAtomList(SimpleNode rootNode, MolAtom atom)
  {
    int[] atnos = extractAtomNumbers(rootNode, atom);
    if (atnos == null)
    {
      return false;
    }
    int elementCount = 0;
    if (atnos.length == 1)
    {
      if (setQueryProp(PROP_ATNO, atnos[0]))
      {
        elementCount++;
      }
    } else
    {
      if (setQueryProp(PROP_ATNO, 128))
      {
        atomNumbers = atnos;
        atomCount = atnos.length;
        elementCount++;
      }
    }
    if (setQueryProp(PROP_AROMATIC, listType))
    {
      elementCount++;
    }
    if (elementCount == 2)
    {
      rootNode.setId(JJTCONVERTED);
    }
    return elementCount > 0;
  }


  /**
   * Each OR branch must be a non-"*" element, a compatibility-mode "H" primitive, or an AND of
   * exactly "#1" with "a" or "A", in either order; anything else returns null. All branches must
   * agree on aromaticity. "#1" carries 100, which merges with 2 or 3 by taking the smaller value
   * but fails against 1, so "#1,C" yields listType 2.
   */
  private int[] extractAtomNumbers(SimpleNode rootNode, MolAtom atom)
  {
    Vector listAtno = null;
    int atno = -1;
    int aromaticity = -1;
    int i = 0;
    boolean hcount = false;
    for (i = 0; i < rootNode.jjtGetNumChildren(); i++)
    {
      SimpleNode child = (SimpleNode) rootNode.jjtGetChild(i);
      switch (child.getId())
      {
        case JJTAND:
          // Swapping the two children lets "a&#1" be read the same way as "#1&a".
          if (child.jjtGetNumChildren() != 2)
          {
            return null;
          }
          SimpleNode elementNode = (SimpleNode) child.jjtGetChild(0);
          SimpleNode aromaticityNode = (SimpleNode) child.jjtGetChild(1);
          if (elementNode.getId() != JJTELEMENT)
          {
            SimpleNode node = elementNode;
            elementNode = aromaticityNode;
            aromaticityNode = node;
          }
          if (elementNode.getId() == JJTELEMENT && "#1".equals(
                  elementNode.getValue()) && aromaticityNode.getId() == JJTPRIMITIVE)
          {
            atno = 1;
            if ("a".equals(aromaticityNode.getValue()))
            {
              aromaticity = 1;
              break;
            } else if ("A".equals(aromaticityNode.getValue()))
            {
              aromaticity = 2;
              break;
            }
          }
          return null;

        case JJTELEMENT:
          String symbol = child.getValue();
          if ("*".equals(symbol))
          {
            return null;
          }
          if (symbol.charAt(0) == '#')
          {
            if (symbol.equals("#1"))
            {
              aromaticity = 100;
              atno = 1;
            } else
            {
              aromaticity = 3;
              atno = Integer.parseInt(symbol.substring(1));
            }
          } else
          {
            if (Character.isLowerCase(symbol.charAt(0)))
            {
              aromaticity = 1;
              atno = PeriodicSystem.getAtomicNumber(symbol);
            } else
            {
              aromaticity = 2;
              atno = PeriodicSystem.getAtomicNumber(symbol);
            }
          }
          break;

        case JJTPRIMITIVE:
          if (!"H".equals(child.getValue()) || !marvinCompMode)
          {
            return null;
          }
          aromaticity = 2;
          atno = 1;
          hcount = true;
          break;

        default:
          return null;
      }
      if (listType == -1)
      {
        listType = aromaticity;
      } else
      {
        if (listType != aromaticity)
        {
          if (listType == 100 || aromaticity == 100)
          {
            if (listType == 1 || aromaticity == 1)
            {
              return null;
            } else
            {
              listType = Math.min(listType, aromaticity);
            }
          } else
          {
            return null;
          }
        }
      }
      if (listAtno == null)
      {
        listAtno = new Vector();
      }
      listAtno.addElement(new Integer(atno));
    }
    if (hcount)
    {
      warnAmbiguousHydrogen();
    }
    // Removes a value whenever it appears again later, keeping the last occurrence: "C,C,N" yields
    // [6,7].
    for (i = 0; i < listAtno.size(); i++)
    {
      if (listAtno.indexOf(listAtno.elementAt(i), i + 1) != -1)
      {
        listAtno.removeElementAt(i);
        i--;
      }
    }
    if (listAtno != null)
    {
      int[] atomNumbers = new int[listAtno.size()];
      for (i = 0; i < listAtno.size(); i++)
      {
        atomNumbers[i] = ((Integer) listAtno.elementAt(i)).intValue();
      }
      return atomNumbers;
    }
    return null;
  }

  /**
   * An OR of exactly the primitives "a" and "A", in either order, accepts any aromaticity, so it
   * records 3 and is converted; the search continues only through AND nodes.
   */
  private void applyAromaticPair(SimpleNode rootNode, MolAtom atom)
  {
    if (rootNode.getId() == JJTOR && rootNode.jjtGetNumChildren() == 2)
    {
      SimpleNode nodeA = (SimpleNode) rootNode.jjtGetChild(0);
      SimpleNode nodeB = (SimpleNode) rootNode.jjtGetChild(1);
      if (nodeA.getId() == JJTPRIMITIVE && nodeB.getId() == JJTPRIMITIVE)
      {
        String a = nodeA.getValue();
        String b = nodeB.getValue();
        if ("a".equals(a) && "A".equals(b) || "a".equals(b) && "A".equals(a))
        {
          rootNode.setId(JJTCONVERTED);
          setQueryProp(PROP_AROMATIC, 3);
        }
      }
    } else if (rootNode.getId() == JJTAND)
    {
      for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
      {
        applyAromaticPair((SimpleNode) rootNode.jjtGetChild(i), atom);
      }
    }
  }

  /**
   * Recognizes groupings that have alias names. For an AND of negated numbers, the numbers are
   * sorted and written as "!#a!#b…", then compared with the fixed "M" list and, failing that, the
   * "MH" list, which lacks #1. For an OR, the comma-joined symbols must equal a pattern exactly
   * and in order: "*,H" becomes "*,#1" after markHydrogen and matches "AH", but "Cl,F,Br,I,#1"
   * does not match "XH".
   */
  private void replaceWithMarvinSymbol(SimpleNode rootNode)
  {
    if (isPropSet(PROP_ATNO))
    {
      return;
    }
    switch (rootNode.getId())
    {
      case JJTAND:
        atomCount = 0;
        if (!hasOnlyAtomNumbers(rootNode))
        {
          break;
        }
        removeDuplicateAtoms();
        if (atomCount > 0)
        {
          // Sorting makes the order of AND terms irrelevant, so "!#7&!#6…" matches the same
          // pattern as "!#6&!#7…".
          Arrays.sort(atomNumbers, 0, atomCount);
          StringBuffer strBuff = new StringBuffer();
          for (int i = 0; i < atomCount; i++)
          {
            strBuff.append("!#");
            strBuff.append(atomNumbers[i]);
          }
          String notHandledCase = strBuff.toString();
          if (!replaceIfMatches(rootNode, "M", "!#1!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86", notHandledCase))
          {
            replaceIfMatches(rootNode, "MH", "!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86", notHandledCase);
          }
        }
        break;
      case JJTOR:
        atomCount = 0;
        collectAtomSymbols(rootNode);
        StringBuffer strBuff = new StringBuffer();
        for (int i = 0; i < atomCount; i++)
        {
          if (i > 0)
          {
            strBuff.append(",");
          }
          strBuff.append(atomSymbols[i]);
        }
        String notHandledCase = strBuff.toString();
        if (replaceIfMatches(rootNode, "AH", "*,#1", notHandledCase))
        {
          break;
        }
        if (replaceIfMatches(rootNode, "QH", "#1,!#6", notHandledCase))
        {
          break;
        }
        replaceIfMatches(rootNode, "XH", "F,Cl,Br,I,#1", notHandledCase);
        break;

      default:
        // Other node kinds, such as NOT, are searched through their children.
        for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
        {
          replaceWithMarvinSymbol((SimpleNode) rootNode.jjtGetChild(i));
        }
        break;
    }
  }

  /**
   * Requires exact string equality. A match records atno 136 with aromaticity 3, stores the alias
   * for applyToAtom, and replaces the node's value with the alias name.
   */
  private boolean replaceIfMatches(SimpleNode rootNode, String aliasName, String match,
                                   String notHandledCase)
  {
    if (match.equals(notHandledCase))
    {
      setQueryProp(PROP_ATNO, 136);
      setQueryProp(PROP_AROMATIC, 3);
      aliasString = aliasName;
      rootNode.setId(JJTCONVERTED);
      rootNode.setValue(aliasName);
      return true;
    }
    return false;
  }

  /**
   * otherOccured becomes true once an element has appeared earlier among AND siblings. An "H"
   * before any element (in compatibility mode) becomes the atom "#1", and an "H" after one becomes
   * the count "H1": "C&H" gives an H count. The returned flag carries the state out of nested
   * ANDs, while non-AND parents pass it down and discard the result.
   */
  private boolean markHydrogen(SimpleNode rootNode, boolean otherOccured)
  {
    if (rootNode.getId() == JJTAND)
    {
      for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
      {
        SimpleNode child = (SimpleNode) rootNode.jjtGetChild(i);
        if ("H".equals(child.getValue()))
        {
          setHydrogenNode(child, otherOccured);
        } else if (child.getId() == JJTELEMENT)
        {
          otherOccured = true;
        } else
        {
          otherOccured = markHydrogen(child, otherOccured);
        }
      }
    } else if ("H".equals(rootNode.getValue()))
    {
      setHydrogenNode(rootNode, otherOccured);
    } else
    {
      for (int i = 0; i < rootNode.jjtGetNumChildren(); i++)
      {
        markHydrogen((SimpleNode) rootNode.jjtGetChild(i), otherOccured);
      }
    }
    return otherOccured;
  }

  /**
   * Rewrites the node in place, changing both its kind and its value.
   */
  private void setHydrogenNode(SimpleNode node, boolean otherOccured)
  {
    if (!otherOccured && marvinCompMode)
    {
      node.setId(JJTELEMENT);
      node.setValue("#1");
    } else
    {
      node.setId(JJTPRIMITIVE);
      node.setValue("H1");
    }
  }

  /**
   * Turns both parser failure types into IllegalArgumentException, quoting the offending
   * expression.
   */
  private static String parseSmartsSafe(SmartsAtomQuerifier querifier, MolAtom atom,
                                        String smarts)
  {
    try
    {
      return SmartsAtomQuerifier.parseAndApply(querifier, atom, smarts);
    } catch (ParseException pe)
    {
      throw new IllegalArgumentException("Error in smarts atom expression '" + smarts +
              "':\n" + pe.getMessage());
    } catch (TokenMgrError e)
    {
      throw new IllegalArgumentException("Error in smarts atom expression '" + smarts +
              "':\n" + e.getMessage());
    }
  }

  /**
   * Compacts atomNumbers in place, keeping first occurrences: [6,7,6,8] with count 4 becomes
   * [6,7,8] with count 3. The arraycopy shifts the tail left by one, and --j rechecks the value
   * moved into position j.
   */
  private void removeDuplicateAtoms()
  {
    for (int i = 0; i < atomCount; ++i)
    {
      for (int j = i + 1; j < atomCount; ++j)
      {
        if (atomNumbers[i] == atomNumbers[j])
        {
          System.arraycopy(atomNumbers, j + 1, atomNumbers, j, atomCount - j);
          atomCount--;
          --j;
        }
      }
    }
  }

  /**
   * A new array for each parse, so no value carries over from an earlier expression.
   */
  private void initQueryProps()
  {
    queryProps = new int[PROP_COUNT];
    for (int i = 0; i < PROP_COUNT; i++)
    {
      queryProps[i] = UNSET;
    }
  }

  private boolean isPropNameSet(String propName)
  {
    int idx = propIndexOf(propName);
    if (idx != -1)
    {
      return isPropSet(idx);
    } else
    {
      return true;
    }
  }

  /**
   * An aromatic value of 3 counts as unset, so a later specific aromaticity may still replace it;
   * for every other slot, any value except UNSET counts.
   */
  private boolean isPropSet(int propIdx)
  {
    if (propIdx == PROP_AROMATIC)
    {
      return queryProps[propIdx] == UNSET || queryProps[propIdx] == 3 ? false : true;
    } else
    {
      return queryProps[propIdx] == UNSET ? false : true;
    }
  }

  /**
   * By default the first accepted value wins: with atno 6 stored, a request for 7 returns false
   * and 6 remains. For aromaticity, a stored 3 is overwritten by any request, and a request for 3
   * is reported as accepted without changing a specific value. For the atomic number, a stored 131
   * yields to anything except 1, 128 and 129, and a request for 131 is reported as accepted unless
   * one of those three is stored.
   */
  private boolean setQueryProp(int propIdx, int propValue)
  {
    if (queryProps[propIdx] == UNSET)
    {
      queryProps[propIdx] = propValue;
      return true;
    }
    if (propIdx == PROP_AROMATIC)
    {
      if (queryProps[PROP_AROMATIC] == 3)
      {
        queryProps[PROP_AROMATIC] = propValue;
        return true;
      } else if (propValue == 3)
      {
        return true;
      }
    } else if (propIdx == PROP_ATNO)
    {
      int prevVal = queryProps[propIdx];
      // For example, "*&C" first stores 131; then 6 replaces it, because 6 is not 1, 128 or 129.
      if (prevVal == 131 && propValue != 1 && propValue != 129 && propValue != 128)
      {
        queryProps[PROP_ATNO] = propValue;
        return true;
      }
      if (propValue == 131 && prevVal != 1 && prevVal != 129 && prevVal != 128)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * 131 is never written as the atom's number. 128 and 129 also pass the collected list, and 136
   * also passes the alias.
   */
  private void applyToAtom(MolAtom atom)
  {
    int atno = queryProps[PROP_ATNO];
    if (atno != UNSET && atno != 131)
    {
      atom.setAtno(atno);
      if (atno == 128 ||
              atno == 129)
      {
        atom.setList(atomNumbers, atomCount);
      } else if (atno == 136)
      {
        atom.setAtno(136);
        atom.setAliasstr(aliasString);
      }
    }
    if (isPropSet(PROP_MASS))
    {
      atom.setMassno(queryProps[PROP_MASS]);
    }
    if (isPropSet(PROP_CHARGE))
    {
      atom.setCharge(queryProps[PROP_CHARGE]);
    }

    if (isPropSet(PROP_VALENCE))
    {
      atom.setValenceProp(queryProps[PROP_VALENCE]);
    }
    if (isPropSet(PROP_ATOM_MAP))
    {
      atom.setAtomMap(queryProps[PROP_ATOM_MAP]);
    }
    // Compares against UNSET directly, so aromaticity 3 is still written to the atom, even though
    // isPropSet treats it as unset.
    if (queryProps[PROP_AROMATIC] != UNSET)
    {
      atom.setQueryAromaticity(queryProps[PROP_AROMATIC]);
    }
    // The remaining count and ring values are written as named query properties keyed by their
    // SMARTS letters.
    applyNamedQProp(PROP_H_COUNT, "H", atom);
    applyNamedQProp(PROP_IMPLICIT_H, "h", atom);
    applyNamedQProp(PROP_RING_R, "R", atom);
    applyNamedQProp(PROP_RING_SIZE, "r", atom);
    applyNamedQProp(PROP_CONNECTIVITY, "X", atom);
    applyNamedQProp(PROP_DEGREE, "D", atom);
  }

  private void applyNamedQProp(int propIdx, String qPropName, MolAtom atom)
  {
    if (queryProps[propIdx] != UNSET)
    {
      atom.setQProp(qPropName, queryProps[propIdx]);
    }
  }

  private int propIndexOf(String smartsAtomToken)
  {
    switch (smartsAtomToken.charAt(0))
    {
      case '-':
      case '+':
        return PROP_CHARGE;
      case '9':
      case '8':
      case '7':
      case '6':
      case '5':
      case '4':
      case '3':
      case '2':
      case '1':
      case '0':
        return PROP_MASS;
      case 'R':
        return PROP_RING_R;
      case 'r':
        if (smartsAtomToken.length() == 1)
        {
          return PROP_RING_R;
        } else
        {
          return PROP_RING_SIZE;
        }
      case 'X':
        return PROP_CONNECTIVITY;
      case 'D':
        return PROP_DEGREE;
      case 'H':
        return PROP_H_COUNT;
      case 'a':
      case 'A':
        return PROP_AROMATIC;
      case 'h':
        return PROP_IMPLICIT_H;
      case 'v':
        return PROP_VALENCE;
      case ':':
        return PROP_ATOM_MAP;
    }
    return -1;
  }

  private String stripSpaces(String smartsAtom)
  {
    StringBuffer strBuff = new StringBuffer();
    if (strBuff.length() == 0)
    {
      return null;
    } else
    {
      return strBuff.toString();
    }
  }

  /**
   * Checks whether the specified MolAtom has Smarts properties except for the
   * specified ones
   *
   * @param atom MolAtom to be checked for Smarts properties
   * @param excLetters property letters to ignore
   * @return true if the MolAtom has Smarts properties
   */
  public final static boolean hasSMARTSPropsExcluding(MolAtom atom,
                                                      String excLetters)
  {
    String letters = "";
    //Check valence property
    if ((atom.getValenceProp() >= 0) && (excLetters.indexOf("v") < 0))
    {
      return true;
    }
    //Check single letter query properties
    letters = "HXDRrah";
    // Each single letter is tested as its own key; the exclusions are matched by substring search,
    // so an exclusion string "rb" also hides the "r" and "b" keys.
    for (int i = 0; i < letters.length(); i++)
    {
      String key = letters.substring(i, i + 1);
      if ((atom.getQProp(key) != null))
      {
        if (excLetters.indexOf(key) < 0)
        {
          return true;
        }
      }

    }
    if ((atom.getQProp("rb") != null) && excLetters.indexOf("rb") < 0)
    {
      return true;
    }

    if ((atom.getQProp("s") != null) && excLetters.indexOf("s") < 0)
    {
      return true;
    }
    if ((atom.getQProp("u") != null) && excLetters.indexOf("u") < 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Checks whether the specified MolAtom has Smarts properties
   *
   * @param atom MolAtom to be checked for Smarts properties
   * @return true if the MolAtom has Smarts properties
   */
  public final static boolean hasSMARTSProps(MolAtom atom)
  {
    // An empty exclusion string contains no key, so every property counts.
    return hasSMARTSPropsExcluding(atom, "");
  }

  /**
   * Sets the atom as a query atom, representing the specied SMARTS expression
   *
   * @param atom
   * @param smarts
   * @throws SecurityException
   */
  public static void setSMARTS(MolAtom atom, String smarts)
          throws SecurityException
  {
    // The text is trimmed and wrapped in brackets where missing, so "C;R" becomes "[C;R]". On
    // success, the SMILES import module's "readSmartsAtom" callback result is merged into the
    // given atom. A SecurityException is rethrown; any other exception, or a null result, falls
    // back to setQuerystr with the wrapped text.
    if (smarts != null)
    {
      smarts = smarts.trim();
      if (!smarts.startsWith("["))
      {
        smarts = "[".concat(smarts);
      }
      if (!smarts.endsWith("]"))
      {
        smarts = smarts.concat("]");
      }
      try
      {
        CallbackIface smiIm = (CallbackIface) MFileFormat.SMILES.createImportModule();
        MolAtom a = (MolAtom) smiIm.callback("readSmartsAtom", smarts);
        if (a != null)
        {
          ExtraAtomProperties.mergeProperties(a, atom);
          return;
        }
      } catch (SecurityException se)
      {
        throw se;
      } catch (Exception err)
      {
        //Don't throw, fall back to setting the query string
        System.err.println("Cannot load SmilesImport module\n");
      }
    }
    setQuerystr(atom, smarts);
  }

  /**
   * Must be called before parsing; it changes how a bare "H" is read in every pass.
   */
  public void setMarvinCompMode(boolean marvinCompMode)
  {
    this.marvinCompMode = marvinCompMode;
  }

  /**
   * Sets the atom as a query atom, representing the specied SMARTS expression
   *
   * @param atom
   * @param querystr
   * @param version input SMARTS convention version
   */
  public static void setQuerystr(MolAtom atom, String querystr, int version)
  {
    // A null string leaves the atom unchanged. "" and "[]" skip parsing, and "" is stored as null.
    // A parse failure raises IllegalArgumentException, and an empty normalized result clears the
    // atom's query string.
    if (querystr != null)
    {
      SmartsAtomQuerifier querifier = null;
      String normalized = null;
      if (querystr != null && !"[]".equals(querystr) && !"".equals(querystr))
      {
        querifier = new SmartsAtomQuerifier();
        // Version 1 turns compatibility mode off; every other version keeps it on.
        if (version == 1)
        {
          querifier.setMarvinCompMode(false);
        }
        normalized = SmartsAtomQuerifier.parseSmartsSafe(querifier, atom,
                querystr);
      } else
      {
        normalized = querystr;
      }
      if (normalized == null || normalized.length() == 0)
      {
        normalized = null;
      }
      atom.setQueryString(normalized);
    }
  }

  /**
   * Sets the atom as a query atom, representing the specied SMARTS expression
   *
   * @param atom
   * @param querystr
   */
  public static void setQuerystr(MolAtom atom, String querystr)
  {
    // Version 0 keeps compatibility mode, so a bare "H" may be read as a hydrogen atom.
    setQuerystr(atom, querystr, 0);
  }
}
