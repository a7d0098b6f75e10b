package dev.telsania.linkedportals.rules;

import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;
import dev.telsania.linkedportals.rules.conditions.FromWorldCond;
import dev.telsania.linkedportals.rules.conditions.ICondition;
import dev.telsania.linkedportals.rules.conditions.PermissionCond;
import dev.telsania.linkedportals.rules.conditions.ToWorldCond;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * An ordered list of rules, each allowing or denying when all of its conditions match.
 */
public final class RuleSet
{
   /**
    * The rules, in the order they are checked.
    */
   private final List<Rule> rules;

   /**
    * One rule: its action and the conditions that must all hold.
    */
   private static final class Rule
   {
      /**
       * True to allow, false to deny.
       */
      private boolean allow = true;

      /**
       * Conditions that must all match.
       */
      private final List<ICondition> conditions = new ArrayList<>();

      /**
       * Describes the rule.
       *
       * @return e.g. "deny when player has permission 'x'".
       */
      @Override
      public String toString()
      {
         final String action = this.allow ? "allow" : "deny";
         if (this.conditions.isEmpty())
         {
            return action + " always";
         }
         return action + " when " + this.conditions.stream().map(ICondition::toString)
            .collect(Collectors.joining(" and "));
      }
   }

   /**
    * Constructs the set.
    *
    * @param rules rules in checking order.
    */
   private RuleSet(final List<Rule> rules)
   {
      this.rules = rules;
   }

   /**
    * Builds a set from maps, one map a rule. The key "action" is "allow" (the default) or "deny";
    * every other key is a condition: "permission", "from.world.name" or "to.world.name". A rule
    * with an unknown key, an unknown action or a missing value is reported and left out.
    *
    * @param rules rules as read from the config.
    * @param errorCallback receives a message for each rule left out.
    * @return the rule set.
    */
   public static RuleSet fromList(final List<Map<?, ?>> rules, final Consumer<String> errorCallback)
   {
      final List<Rule> decoded = new ArrayList<>();
      for (final Map<?, ?> map : rules)
      {
         final Rule rule = new Rule();
         // Only one error is reported per rule, because a later bad entry overwrites an earlier
         // message.
         String error = null;
         for (final Map.Entry<?, ?> entry : map.entrySet())
         {
            // Keys are compared as text. A null key becomes "null" and is reported as unknown.
            final String key = String.valueOf(entry.getKey());
            final Object value = entry.getValue();
            if (value == null)
            {
               error = String.format("Missing value for '%s' in rule %s.", key, map);
            }
            else if (key.equals("action") && (value.equals("allow") || value.equals("deny")))
            {
               rule.allow = value.equals("allow");
            }
            else if (key.equals("action"))
            {
               error = String.format("Unknown action '%s' in rule %s.", value, map);
            }
            else if (key.equals("permission"))
            {
               // Conditions use toString, so a non-string value such as a number also becomes a
               // name.
               rule.conditions.add(new PermissionCond(value.toString()));
            }
            else if (key.equals("from.world.name"))
            {
               rule.conditions.add(new FromWorldCond(value.toString()));
            }
            else if (key.equals("to.world.name"))
            {
               rule.conditions.add(new ToWorldCond(value.toString()));
            }
            else
            {
               error = String.format("Unknown key '%s' in rule %s.", key, map);
            }
         }

         // A rule with any error is dropped whole, valid conditions included. The rules that
         // remain keep their order.
         if (error == null)
         {
            decoded.add(rule);
         }
         else
         {
            errorCallback.accept(error);
         }
      }
      return new RuleSet(decoded);
   }

   /**
    * Decides by the first rule whose conditions all match; an empty set allows all, and no match
    * denies.
    *
    * @param attributeMgr manager to check the conditions through.
    * @return true if allowed.
    */
   public boolean isAllowed(final IAttributeMgr attributeMgr)
   {
      // The list is also empty when every rule was dropped for errors, and then everything is
      // allowed.
      if (this.rules.isEmpty())
      {
         return true;
      }

      for (final Rule rule : this.rules)
      {
         // A rule with no conditions matches anything, so no rule after it is ever reached.
         if (rule.conditions.stream().allMatch(condition -> condition.isMatch(attributeMgr)))
         {
            return rule.allow;
         }
      }
      return false;
   }

   /**
    * Describes the set.
    *
    * @return the rules in order, or that all is allowed.
    */
   @Override
   public String toString()
   {
      if (this.rules.isEmpty())
      {
         return "all allowed";
      }
      // This produces the form "[rule; rule]", with each rule given by Rule.toString.
      return this.rules.stream().map(Rule::toString).collect(Collectors.joining("; ", "[", "]"));
   }
}
