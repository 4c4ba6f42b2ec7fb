/*
 * Exercises the 3D fitting program with JUnit: a full pose-fitting run through main, the shape,
 * translation and rotation proposals, print loggers, landmark evaluators, timing helpers and the
 * rigid transform. Sampled runs draw from one seeded Random, so their results repeat from run to
 * run. The model and its instance generator are read lazily, so only tests that touch them open
 * the model file. Printed output goes through captured, which lets a test check the lines and
 * keeps them out of the test log.
 */
package apps

import java.io.{ByteArrayOutputStream, File}

import apps.FittingExample3D._
import breeze.linalg.DenseVector
import org.junit.Assert._
import org.junit.Test
import scalismo.common.PointId
import scalismo.geometry._
import scalismo.io.StatismoIO
import scalismo.sampling.DistributionEvaluator
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._

import scala.util.Random

class FittingExample3DTest {
  /**
   * JUnit builds a fresh instance per test, so each test's proposals and sampler start from seed
   * 7.
   */
  implicit val rnd: Random = new Random(7)
  lazy val model = StatismoIO.readStatismoMeshModel(new File("stubs/model.h5"), "/shape").get
  lazy val generator = new ModelInstanceGenerator(model)
  val start = FitParameters3D.default.copy(shape = DenseVector.zeros[Double](3))
  /**
   * A whole line must match, so verbose lines with trailing proposal and evaluator text are
   * skipped.
   */
  val Step = """\d+ ([AR]) (\S+)""".r

  def captured[A](f: => A): (A, Seq[String]) = {
    val bytes = new ByteArrayOutputStream
    // f is by-name, so it runs only here, while Console output goes to the buffer.
    val value = Console.withOut(bytes)(f)
    (value, bytes.toString.linesIterator.toSeq)
  }

  @Test def poseFittingPrintsOneLinePerStepAndClimbs(): Unit = {
    val steps = captured(main(Array("stubs/model.h5", "stubs/landmarks.json")))._2.collect { case Step(r, v) => (r, v.toDouble) }
    assertEquals(1000, steps.size)
    val accepted = steps.filter(_._1 == "A").map(_._2)
    // Accepted log values must rise by more than 1000 from the first to the last accepted step.
    assertTrue(accepted.last > accepted.head + 1000)
  }

  @Test def shapeProposalMovesTheShapeCoefficients(): Unit = {
    val ids = IndexedSeq(PointId(0), PointId(5))
    val target = generator.instance(start.copy(shape = DenseVector(2.0, -1.0, 1.0))).pointSet
    val evaluator = CorrespondingPointEvaluator(ids, generator, ids.map(id => id -> IsotropicGaussianPointEvaluator[_3D](4.0).toDistributionEvaluator(target.point(id))).toMap)
    val proposal = MixtureProposal(GaussianShapeProposal(0.2) + GaussianTranslationProposal(Vector(1, 1, 1)))
    // drop(50).next() runs 51 steps and keeps the last state.
    val (last, _) = captured(MetropolisHastings(proposal, evaluator, PrintLogger()).iterator(start).drop(50).next())
    assertNotEquals(start.shape, last.shape)
  }

  @Test def printLoggersCountAcceptsAndRejectsTogether(): Unit = {
    val proposal = GaussianShapeProposal(1.0)
    val evaluator: DistributionEvaluator[FitParameters3D] = _ => -2.5
    val (_, lines) = captured {
      val logger = PrintLogger()
      logger.accept(start, start, proposal, evaluator)
      logger.reject(start, start, proposal, evaluator)
      logger.verbose.reject(start, start, proposal, evaluator)
    }
    // Accept and reject share one step counter (0, then 1), while the verbose logger counts from 0
    // on its own.
    assertEquals(Seq("0 A -2.5", "1 R -2.5", s"0 R -2.5 $proposal $evaluator"), lines)
  }

  @Test def correspondingPointEvaluatorSumsItsLandmarks(): Unit = {
    val evaluators = Map(PointId(0) -> ConstantPointEvaluator[_3D](-1.5), PointId(1) -> ConstantPointEvaluator[_3D](-2.0))
    // With no landmarks the sum is empty, so the log value is 0.0.
    val (values, _) = captured(Seq(IndexedSeq(PointId(0), PointId(1)), IndexedSeq()).map(CorrespondingPointEvaluator(_, generator, evaluators).logValue(start)))
    assertEquals(Seq(-3.5, 0.0), values)
  }

  @Test def timePrintsTheSecondsAndReturnsTheValue(): Unit = {
    val (value, lines) = captured(time("step")(42))
    assertEquals(42, value)
    assertTrue(lines.toString, lines.size == 1 && lines.head.matches("step: [0-9.E-]+s"))
    val (text, seconds) = timed { Thread.sleep(20); "done" }
    assertEquals("done", text)
    assertTrue(seconds >= 0.02 && seconds < 10)
  }

  @Test def isotropicGaussianGivesItsStatedValues(): Unit = {
    val evaluator = IsotropicGaussianPointEvaluator[_3D](4.0)
    // These values fit a standard deviation of 4: -1.5 ln(2π·16) ≈ -6.916 at distance 0, and
    // distance 4 subtracts 16/32 = 0.5.
    assertEquals(-6.916, evaluator.logValue(Point(1, 2, 3), Point(1, 2, 3)), 1e-3)
    assertEquals(-7.416, evaluator.logValue(Point(1, 2, 3), Point(1, 6, 3)), 1e-3)
  }

  @Test def instanceAtPointMatchesTheWholeInstance(): Unit = {
    val fit = FitParameters3D(DenseVector(1.0, -0.5, 2.0), 1.0, Vector3D(5, -3, 8), 0.3, 0.2, 0.1)
    val (point, _) = captured(generator.instanceAtPoint(fit, PointId(7)).get)
    assertEquals(0.0, (generator.instance(fit).pointSet.point(PointId(7)) - point).norm2, 1e-9)
  }

  @Test def rigidTransformRotatesBeforeItTranslates(): Unit = {
    // Rotating (1,0,0) by π/2 about z gives (0,1,0), and translating gives (10,1,0); translating
    // first would end at (0,11,0).
    val p = start.copy(translation = Vector3D(10, 0, 0), roll = math.Pi / 2).rigidTransform(Point(1, 0, 0))
    assertArrayEquals(Array(10.0, 1.0, 0.0), Array(p.x, p.y, p.z), 1e-6)
  }

  @Test def eachRotationProposalMovesOnlyItsOwnAngle(): Unit = {
    val moved = Seq(AxisX, AxisY, AxisZ).map { axis =>
      val p = GaussianRotationProposal(axis, 0.1).propose(start)
      Seq(p.pitch, p.yaw, p.roll).map(_ != 0)
    }
    // AxisX must move only pitch, AxisY only yaw and AxisZ only roll.
    assertEquals(Seq(Seq(true, false, false), Seq(false, true, false), Seq(false, false, true)), moved)
  }
}
