// Stand-in for the library behind the scalismo.* imports of apps/FittingExample3D.scala, written
// from that file's callers: a Metropolis-Hastings sampler with its proposals, evaluators and loggers.

package scalismo.sampling {
  trait ProposalGenerator[A] { def propose(current: A): A }

  /** Marks a symmetric proposal: its transition ratio is 1. */
  trait UnitTransition[A]

  trait DistributionEvaluator[A] { def logValue(sample: A): Double }
}

package scalismo.sampling.evaluators {
  import scalismo.sampling.DistributionEvaluator

  trait PairEvaluator[A] {
    def logValue(first: A, second: A): Double

    def toDistributionEvaluator(first: A): DistributionEvaluator[A] = logValue(first, _)
  }
}

package scalismo.sampling.proposals {
  import scalismo.sampling.{ProposalGenerator, UnitTransition}
  import scala.util.Random

  /** Picks one component per step, with probability its weight over the sum of the weights. */
  class MixtureProposal[A](components: Seq[(Double, ProposalGenerator[A] with UnitTransition[A])])(implicit rnd: Random)
      extends ProposalGenerator[A] with UnitTransition[A] {
    private val bounds = components.map(_._1).scanLeft(0.0)(_ + _).tail

    override def propose(current: A): A = {
      val u = rnd.nextDouble() * bounds.last
      components(bounds.init.count(_ <= u))._2.propose(current)
    }
  }

  object MixtureProposal {
    case class Components[A](parts: Seq[(Double, ProposalGenerator[A] with UnitTransition[A])]) {
      def +(other: Components[A]): Components[A] = Components(parts ++ other.parts)
    }

    def apply[A](components: Components[A])(implicit rnd: Random): MixtureProposal[A] = new MixtureProposal(components.parts)

    object implicits {
      implicit class WeightedProposal[A](proposal: ProposalGenerator[A] with UnitTransition[A]) {
        def *:(weight: Double): Components[A] = Components(Seq(weight -> proposal))
        def +(other: ProposalGenerator[A] with UnitTransition[A]): Components[A] = Components(Seq(1.0 -> proposal, 1.0 -> other))
      }
    }
  }
}

package scalismo.sampling.loggers {
  import scalismo.sampling.{DistributionEvaluator, ProposalGenerator}

  trait AcceptRejectLogger[A] {
    def accept(current: A, sample: A, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit
    def reject(current: A, sample: A, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit
  }

  trait ChainStateLogger[A] {
    def logState(sample: A): Unit

    /** Passes on every n-th state. */
    def subSampled(n: Int): ChainStateLogger[A] = {
      var count = 0
      sample => { count += 1; if (count % n == 0) logState(sample) }
    }
  }

  object ChainStateLoggerContainer {
    object implicits {
      implicit class ChainStateLoggerOps[A](logger: ChainStateLogger[A]) {
        /** A logger that hands each state to both. */
        def :+(other: ChainStateLogger[A]): ChainStateLogger[A] = sample => { logger.logState(sample); other.logState(sample) }
      }
    }
  }

  /** Keeps the state with the highest log value seen so far. */
  case class BestSampleLogger[A](evaluator: DistributionEvaluator[A]) extends ChainStateLogger[A] {
    private var best: Option[(A, Double)] = None

    override def logState(sample: A): Unit = {
      val value = evaluator.logValue(sample)
      if (best.forall(value > _._2)) best = Some((sample, value))
    }

    def currentBestSample(): Option[A] = best.map(_._1)
  }
}

package scalismo.sampling.algorithms {
  import scalismo.sampling.{DistributionEvaluator, ProposalGenerator, UnitTransition}
  import scalismo.sampling.loggers.{AcceptRejectLogger, ChainStateLogger}
  import scala.util.Random

  /** Metropolis-Hastings for a symmetric proposal, so no transition ratio enters the acceptance. */
  case class MetropolisHastings[A](
      generator: ProposalGenerator[A] with UnitTransition[A],
      evaluator: DistributionEvaluator[A],
      logger: AcceptRejectLogger[A],
      stateLogger: Option[ChainStateLogger[A]] = None
  )(implicit rnd: Random) {
    def loggedWith(l: ChainStateLogger[A]): MetropolisHastings[A] = copy(stateLogger = Some(l))

    /** The chain's state after each step, computed as it is asked for. */
    def iterator(init: A): Iterator[A] = {
      var current = init
      var currentValue = evaluator.logValue(init)
      Iterator.continually {
        val proposal = generator.propose(current)
        val proposalValue = evaluator.logValue(proposal)
        if (math.log(rnd.nextDouble()) < proposalValue - currentValue) {
          logger.accept(current, proposal, generator, evaluator)
          current = proposal
          currentValue = proposalValue
        } else logger.reject(current, proposal, generator, evaluator)
        stateLogger.foreach(_.logState(current))
        current
      }
    }
  }
}
